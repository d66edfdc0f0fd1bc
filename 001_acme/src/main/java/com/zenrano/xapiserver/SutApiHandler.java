/*
 * Serves the SUT (system under test) part of a JSON API. Each public static method takes the HTTP
 * session, checks its parameters and the caller's right through ApiResponses, and returns the
 * first non-null error string unchanged. Otherwise it calls the engines from ServiceLocator and
 * either turns their XML into JSON or builds the JSON text by hand. Reads use the session
 * attributes "localization", "timetag_id" and "user_id". The tree read also uses the tree cache in
 * AuthSessionUtils and the change times in CServer. Writes record each change through
 * insertChange, so the audit trail follows the same order as the database calls.
 */
package com.zenrano.xapiserver;

import acme.AppContext;
import acme.ItemCopier;
import acme.ItemStatusUpdater;
import acme.ExportScope;
import acme.RequirementFormatter;
import acme.ReportExportable;
import acme.DescriptionFormatter;
import acme.PresetValues;
import acme.ServiceLocator;
import acme.SpecificationTreeBuilder;
import acme.StatsActions;
import acme.CoverageMath;
import acme.ConnectionRecovery;
import acme.ShortSamples;

import com.zenrano.xagent.launcher.CLauncherUtils;
import com.zenrano.xcommon.CCoverageStats;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.CThreadUtils;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CDefectDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;
import com.zenrano.xcommon.type.descriptor.CSutCoverageDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and keeps no instance state. Everything shared lives in the
 * HttpSession, AppContext, CServer and the AuthSessionUtils tree cache, so the methods can be
 * called in any order from any request thread.
 */
public class SutApiHandler implements 
IConstants,
IConstantsStyle,
IConstantsThread,
PresetValues,
ReportExportable,
ShortSamples {
	
	/**
	 * Returns the SUT tree as a string, in one of three ways chosen by cacheMode. "true" returns
	 * the server copy whenever one exists. "smart" first checks for changes since the client's
	 * cache time, then since the server cache time. Any other value, or a cache miss, builds a
	 * fresh tree. The elapsed time of each path is traced at level 3.
	 */
	public static String getSutTree(HttpSession session, String treeFilter, String forceRetrievingResults, String cacheMode, String cacheServerTime) {
		long startTime  = CCalendarUtils.getCurrentTimeMillis();
		
		String responseString;
		// The right check runs before any parameter check, so a caller without right 300 gets the
		// rights error even when the parameters are malformed.
		if ((responseString =	ApiResponses.checkRight(session, 300)) != null) return responseString;
		if ((responseString = ApiResponses.checkBooleanParameter("forceRetrievingResults"	, forceRetrievingResults	)) != null) return responseString;
		if ((responseString = ApiResponses.checkTreeFilter("treeFilter", treeFilter)) != null) return responseString;
		// Normalising null to "" lets the cache lookups and the trim test further down run without
		// null checks.
		if (treeFilter == null) treeFilter = "";
		boolean forceRetrieving2 = false;
		// Boolean.parseBoolean never throws; any value other than a case-insensitive "true" gives
		// false, and a null parameter leaves the default false.
		if (forceRetrievingResults != null) try { forceRetrieving2 = Boolean.parseBoolean(forceRetrievingResults); } catch (Exception exception) { }
		
		long cacheServerTime2 = 0;
		// An absent or unparseable client time stays 0, and the smart branch reads 0 as "the
		// client has no cache", so a garbage value costs a server lookup rather than an error.
		if (cacheServerTime != null) try { cacheServerTime2 = Long.parseLong(cacheServerTime); } catch (Exception exception) { }
		
		String cache = null;
		
		// In "true" mode the stored string is returned with no staleness check at all; only a miss
		// falls through to the fresh build.
		if (cacheMode != null && cacheMode.equalsIgnoreCase("true")) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the SUT tree from the server cache...");
			// The key suffix "2_" + the flag keeps the trees built with and without forced result
			// retrieval apart, so each setting has its own cache entry.
			cache = AuthSessionUtils.getTreeCache2(session, treeFilter, "2_" + forceRetrieving2);
			if (cache != null) {
				long tmpTime  = CCalendarUtils.getCurrentTimeMillis();
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN STRAIGHT SUT CACHE: " + CCalendarUtils.millisTimeToDurationString(tmpTime - startTime ));
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				return cache;
			}
		} else if (cacheMode != null && cacheMode.equalsIgnoreCase("smart")) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the sut tree from the smart cache...");
			// A positive client time lets the server skip sending a tree at all: if nothing
			// changed since that instant, only an info message goes back and nothing is built or
			// stored.
			if (cacheServerTime2 > 0) {
				CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "The client has a cache dated from " + CCalendarUtils.millisTimeToDateString(cacheServerTime2));
				if (!hasChangesSinceCache(session, cacheServerTime2))
					return ApiResponses.info("Please use cache client side (no changes have been detected since the cache date you provided");
			} else {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "The client has no cache -> elligible to cache server-side");
			}
			// The stored time is compared against the change sources. A non-positive value fails
			// the serverTime > 0 test below, so the code goes on to a fresh build.
			long serverTime = AuthSessionUtils.getTreeCacheTime2(session, treeFilter, "2_" + forceRetrieving2);
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- now (UTC)        = " + CCalendarUtils.getCurrentTimeUTC());
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(serverTime));
			
			if (serverTime > 0 && !hasChangesSinceCache(session, serverTime)) { // if there has been no change since the cache has been captured...
				// On this path cache is still null, because only the "true" branch assigns it, so
				// the lookup always runs here.
				if (cache == null) cache = AuthSessionUtils.getTreeCache2(session, treeFilter, "2_" + forceRetrieving2);
				if (cache != null) {
					long tmpTime  = CCalendarUtils.getCurrentTimeMillis();
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN SMART SUT CACHE: " + CCalendarUtils.millisTimeToDurationString(tmpTime - startTime ));
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
					// The stored time is moved forward to now, and this is allowed because no
					// change was found between the old time and now. The next smart request then
					// only checks changes made after this point. A failed update is only traced;
					// the cached tree is still returned.
					long serverCacheTime2 = CCalendarUtils.getCurrentTimeMillisUTC();
					boolean updated = AuthSessionUtils.updateTreeCacheTimeInMillis2(session, "2_" + forceRetrieving2, serverCacheTime2);
					if (updated)
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Updated the cache time to " + CCalendarUtils.millisTimeToCalendar(serverCacheTime2));
					else
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Couldn't update the cache time!");
					return cache;
				}
			}
		}
		// Reached on every miss, on a stale smart cache and on any cacheMode other than "true" or
		// "smart".
		String tree = ServiceLocator.getSpecificationTreeBuilder().getSutTree(session, treeFilter, forceRetrieving2);
		
		// A filtered tree is returned but never stored, so repeated filtered requests always
		// rebuild; only the key for the forced-results setting matters when storing.
		if (treeFilter == null || treeFilter.trim().length() == 0) { // only the unfiltered tree is cached
			AuthSessionUtils.insertTreeCache2(session, "2_" + forceRetrieving2, CCalendarUtils.getCurrentTimeMillisUTC(), tree);
		}
		
		long endTime = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN FRESH SUT TREE: " + CCalendarUtils.millisTimeToDurationString(endTime - startTime ));
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

		return tree;
	}
	
	// the cache is stale if the leaves, the tree structure or the team's access rights changed after it was captured
	private static boolean hasChangesSinceCache(HttpSession session, long serverCacheTime) {
		int x = 0;
		Vector projectDBSettingIds = new Vector();
		projectDBSettingIds.add("11");
		projectDBSettingIds.add("13");
		// Setting ids "11" and "13" are passed together, and the engine returns a count as a
		// string. Any answer other than exactly "0" counts as a change, including an empty or
		// non-numeric one.
		String strLastLeafUpdate = ServiceLocator.getSelectEngine().countChangesSince(projectDBSettingIds, CCalendarUtils.millisTimeToDateString(serverCacheTime));
		boolean hasChanged = !strLastLeafUpdate.equals("0");
		if (!hasChanged) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on leaves");
			long treeStructureModifTime = 0;
			// A missing entry, or one that is not a Long, is swallowed and leaves 0. Since every
			// positive cache time is greater than 0, a missing entry means the structure is
			// treated as unchanged.
			try { treeStructureModifTime = (Long) CServer.treeStructureLastChanges.get((short) 2); } catch (Exception exception) { }
			// The test is strict: a structure change stamped at the same millisecond as the cache
			// is not counted, so with cache time 1000 and change time 1000 the cache stays valid.
			if (serverCacheTime < treeStructureModifTime) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on tree structure");
				hasChanged = true;
			} else {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on tree structure");
			}
		} else {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on leaves");
		}
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> Changes occurred since the cache was captured: " + hasChanged);
		
		// The access-rights check only runs while no earlier change has been found, so the cheaper
		// checks short-circuit it.
		if (!hasChanged) {
			Vector teamIdVector = (Vector) session.getAttribute("filtered_team_ids");
			// The filtered team list wins when it has entries; otherwise the full team list is
			// used, and only its first id is checked.
			if (teamIdVector == null || teamIdVector.isEmpty()) teamIdVector = (Vector) session.getAttribute("team_ids");
			int teamId = (Integer) teamIdVector.get(0);
			long modifTime = 0;
			try { 
				// A team with no recorded rights change throws on the cast or unboxing, which
				// leaves 0, and the modifTime > 0 guard then treats it as unchanged.
				modifTime = (Long) CServer.lastAccessRightsChanges.get(teamId); 
			} catch (Exception exception) { 
			}
			if (modifTime > 0 && serverCacheTime < modifTime) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on access rights");
				hasChanged = true;
			} else {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on access rights");
			}
		}
		
		if (hasChanged) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Changes occurred since the cache was captured");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
		} else {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "No change detected");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
		}
		// True when any of the three sources (leaf changes, tree structure or the first team's
		// access rights) changed after serverCacheTime.
		return hasChanged;
	}
	
	public static String getSutFreezeStatus(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		
		// The engine's status string is wrapped by valueResponse under the key "freezeStatus", so
		// the client reads one named field instead of raw engine output.
		String freezeStatus = ServiceLocator.getSelectEngine().getSutFreezeStatus(sutId);
		return ApiResponses.valueResponse(freezeStatus, "freezeStatus");
	}

	public static String getSutList(HttpSession session) {
		// Does no id or right check; the list is built for the session's localization and
		// converted from XML to JSON in one step.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSutList((CLocalization) session.getAttribute("localization")));
	}
	
	/**
	 * Returns one SUT as JSON. The frozen flag is validated as a boolean before it is parsed, and
	 * a null node from the engine becomes an "item not found!" error instead of converting null.
	 */
	public static String getSutItem(HttpSession session, String sutId, String frozen) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkBooleanParameter("frozen"	, frozen	)) != null) return responseString;
		
		Node node = ServiceLocator.getSelectEngine().getSut(sutId, Boolean.parseBoolean(frozen), (CLocalization) session.getAttribute("localization"));
		if (node == null) return ApiResponses.error("item not found!");
		
		String json = CConversionUtils.xmlToJson(node);
		return json;
	}
	
	public static String getSutDetails(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		// Unlike its neighbours, this passes the engine's string back as it is, without any XML to
		// JSON conversion.
		return ServiceLocator.getSelectEngine().getSutDetails(sutId, (CLocalization) session.getAttribute("localization"));
	}
	
	public static String getSutRevision(HttpSession session, String sutId, String revision) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkIdParameter("revision"		, revision	)) != null) return responseString;
		
		// Both the SUT id and the revision must pass the id check; a missing revision yields the
		// same "item not found!" error as a missing SUT.
		Node item = ServiceLocator.getSelectEngine().getSutRevision(sutId, revision, (CLocalization) session.getAttribute("localization"));
		if (item == null) return ApiResponses.error("item not found!");
		
		String json = CConversionUtils.xmlToJson(item);
		return json;
	}
	
	/**
	 * Returns the item statistics for a SUT over its own start and stop dates. The frozen copy
	 * (true) of the item supplies those dates, and the stats are refreshed before they are read.
	 */
	public static String getSutWithDates(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		Node item = ServiceLocator.getSelectEngine().getSut(sutId, true, (CLocalization) session.getAttribute("localization"));
		if (item == null) return ApiResponses.error("item not found!");
		
		// Form items 7 and 8 hold the start and stop dates; a missing or unparseable value gives a
		// null Calendar and the UNKNOWN fallback below.
		String strStartDate = CXmlDocumentFactory.getNodeStringValueFromXPath(item, "formItem[@id='7']/@value");
		String strStopDate = CXmlDocumentFactory.getNodeStringValueFromXPath(item, "formItem[@id='8']/@value");
		Calendar startDate = CCalendarUtils.stringToCalendar(strStartDate);
		Calendar stopDate	= CCalendarUtils.stringToCalendar(strStopDate);
		
		String timetag = CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance());
		// The refresh must run before getItemStats so the returned figures include the current
		// timetag. Integer.parseInt is safe to call here only because checkIdParameter has already
		// accepted sutId.
		StatsActions.updateSutStats(null, (short) 11, Integer.parseInt(sutId), timetag);

		return ServiceLocator.getSelectEngine().getItemStats((short) 11, "" + sutId, startDate != null ? startDate : CCalendarUtils.UNKNOWN_START_DATE, stopDate != null ? stopDate : CCalendarUtils.UNKNOWN_STOP_DATE);
	}
	
	/**
	 * Builds chart data with five result counters per requirement type. It fetches the linked
	 * testcases, maps each to a category descriptor, tallies each testcase result into that
	 * category's bucket, then writes one JSON row per configured requirement type.
	 */
	public static String getTestResultsChart(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		// The session timetag is turned into text with String.valueOf, so an absent attribute is
		// sent as "null". Each //object node of the engine's XML gives one id string.
		Vector testcaseIdVector =
					ConnectionRecovery.collectIdStrings(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedTestcases("" + sutId, "" + String.valueOf(session.getAttribute("timetag_id")))), "//object"));
		
		HashMap testcaseIdHashmap = new HashMap();
		// The category lookup is skipped for an empty id list and the map stays empty; the results
		// loop below then finds no descriptors to use.
		if (testcaseIdVector.size() > 0) testcaseIdHashmap = ServiceLocator.getSelectEngine().getTestcaseCategories(testcaseIdVector);
		
		Node docElementNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseResults("" + sutId)).getFirstChild();
		
		Hashtable resultCountTableB = new Hashtable();
		
	  // at least, initialize the hashtable
    for (Iterator iterator = testcaseIdHashmap.values().iterator(); iterator.hasNext();) {
      CIdDescriptor idDescriptor = (CIdDescriptor) iterator.next();
      int testcaseId = idDescriptor.id;
      if (resultCountTableB.get(testcaseId) == null) resultCountTableB.put(testcaseId, new CResultsDescriptor(0,0,0,0,0));
    }
    
    NodeList fileObjectNodeList = docElementNode.getChildNodes();
		for (int index = 0; index < fileObjectNodeList.getLength(); index++) {
			Node node = fileObjectNodeList.item(index);
			if (node.getNodeName().equals("object")) {
				NamedNodeMap attributeNamedNodeMap = node.getAttributes();
		  	String strTestcaseId = attributeNamedNodeMap.getNamedItem("id").getNodeValue();
		  	String strResult = attributeNamedNodeMap.getNamedItem("result").getNodeValue();
		  	// The testcase id picks a descriptor, and the descriptor's id (not the testcase id) is
		  	// the bucket key. Several testcases with the same category therefore add into one
		  	// bucket.
		  	CIdDescriptor idDescriptor = (CIdDescriptor) testcaseIdHashmap.get(Integer.parseInt(strTestcaseId));
		  	int testcaseId = idDescriptor.id;
				// Result codes 0 to 4 feed not executed, success, failure, indefinite and not
				// executable; any other code is silently ignored.
				switch (Short.parseShort(strResult)) {
				case 0:
					CResultsDescriptor resultsDescriptor = (CResultsDescriptor) resultCountTableB.get(testcaseId);
					resultsDescriptor.nbNotExecuted++;
					break;
				case 1:
					resultsDescriptor = (CResultsDescriptor) resultCountTableB.get(testcaseId);
					resultsDescriptor.nbSuccess++;
					break;
				case 2:
					resultsDescriptor = (CResultsDescriptor) resultCountTableB.get(testcaseId);
					resultsDescriptor.nbFailure++;
					break;
				case 3:
					resultsDescriptor = (CResultsDescriptor) resultCountTableB.get(testcaseId);
					resultsDescriptor.nbIndefinite++;
					break;
				case 4:
					resultsDescriptor = (CResultsDescriptor) resultCountTableB.get(testcaseId);
					resultsDescriptor.nbNotExecutable++;
					break;
				}
			}
		}
		
		Vector reqTypeIds = AppContext.requirementTypeIds;
		Hashtable reqTypeTable = AppContext.requirementTypeTable;
		
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{\"dataProvider\": [");
		
		boolean includeComa = false;
		// The comma is written before every row except the first, so the dataProvider array stays
		// valid JSON for any number of types, including none.
		for (int index = 0; index < reqTypeIds.size(); index++) {
			if (includeComa) {
  			returnStringBuffer.append(",");
  		} else {
  			includeComa = true;
  		}
			returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(RequirementFormatter.getRequirementTypeName(((Integer) reqTypeIds.get(index)).intValue(), (CLocalization) session.getAttribute("localization"))) + "\",");
  		CResultsDescriptor totalCResultsDescriptor = null;
  		// Buckets are read back by requirement type id; a type with no results gets a fresh zero
  		// descriptor, so every configured type still appears in the chart.
  		totalCResultsDescriptor = (CResultsDescriptor) resultCountTableB.get(reqTypeIds.get(index));
  		if (totalCResultsDescriptor == null) totalCResultsDescriptor = new CResultsDescriptor(0,0,0,0,0);
  		// The order value1 to value5 is success, failure, indefinite, not executed and not
  		// executable. A bucket with 3 successes and 1 failure gives value1 3, value2 1 and zeros
  		// elsewhere.
  		returnStringBuffer.append(	"\"value1\":" + totalCResultsDescriptor.nbSuccess + ",");
  		returnStringBuffer.append(	"\"value2\":" + totalCResultsDescriptor.nbFailure + ",");
  		returnStringBuffer.append(	"\"value3\":" + totalCResultsDescriptor.nbIndefinite + ",");
  		returnStringBuffer.append(	"\"value4\":" + totalCResultsDescriptor.nbNotExecuted + ",");
  		returnStringBuffer.append(	"\"value5\":" + totalCResultsDescriptor.nbNotExecutable);
  		returnStringBuffer.append("}");
  	}
		
		returnStringBuffer.append("]}");
		
		return returnStringBuffer.toString();
	}
	
	/**
	 * Returns the SUT progress metrics as one JSON dataProvider. It combines coverage from
	 * computeSutCoverage, testcase readiness, execution and success rates, and the share of closed
	 * defects over every bug-tracking connector. There are eight rows when specifications are in
	 * the lifecycle, otherwise seven.
	 */
	public static String getSutProgressReport(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		
		// A one-element vector is needed because getLinkedTests takes a list of SUT ids.
		Vector sutIds = new Vector(); sutIds.add(sutId);
		
		// A. Retrieving those tests linked to that SUT
		Vector testIdVector = ConnectionRecovery.collectIdStrings(CXmlDocumentFactory.getNodeObjListFromXPath(
					CXmlDocumentFactory.createXMLDoc(
							ServiceLocator.getSelectEngine().getLinkedTests(sutIds, "" + String.valueOf(session.getAttribute("timetag_id")))), "//object"));
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "testIdVector (" + testIdVector.size() + ") = " + testIdVector);
		
		// B. Retrieving those testcases linked to that SUT
		Vector testcaseVector = ConnectionRecovery.collectIdStrings(CXmlDocumentFactory.getNodeObjListFromXPath(
				CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedTestcases(sutId, "" + String.valueOf(session.getAttribute("timetag_id")))), "//object"));
	 	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "testcaseIdVector (" + testcaseVector.size() + ") = " + testcaseVector);
		
		// C. Calculating the percentage of testcases ready for a manual or an automated run
		int nbTestcaseDeclared = testcaseVector.size();
		// The engine returns two counts joined by ":" (manual-ready, then automated-ready), and
		// each is divided by the number of linked testcases. With "3:1" and 4 testcases the result
		// is 75 and 25.
		String readynessString = ServiceLocator.getSelectEngine().getReadiness(testIdVector);
		double percentageReadyForManualRun = 0;
		double percentageReadyForAutomatedRun = 0;
		if (readynessString != null && readynessString.length() > 0) {
			// A null or empty string leaves both at 0. A missing second value or an unparseable
			// number is caught separately, so one bad half does not zero the other.
			String readynessValues [] = readynessString.split(":");
			try { percentageReadyForManualRun = 100.0 * Double.parseDouble(readynessValues[0]) / nbTestcaseDeclared; } catch (Exception exception) { }
			try { percentageReadyForAutomatedRun = 100.0 * Double.parseDouble(readynessValues[1]) / nbTestcaseDeclared; } catch (Exception exception) { }
		}
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "percentageReadyForManualRun     = " + percentageReadyForManualRun);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "percentageReadyForAutomatedRun  = " + percentageReadyForAutomatedRun);
		
		
		int nbTestcaseSuccess = 0;
		int nbTestcaseFailure = 0;
		int nbTestcaseIndefinite = 0;
		int nbTestcaseNotExecuted = 0;
		int nbTestcaseNotExecutable = 0;
		// The first child of the results document is the list element; only its direct "object"
		// children are counted, and other node types such as text nodes are skipped by the name
		// test.
		Node docElementNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseResults("" + sutId)).getFirstChild();
		
		NodeList fileObjectNodeList = docElementNode.getChildNodes();
		for (int index = 0; index < fileObjectNodeList.getLength(); index++) {
			Node node = fileObjectNodeList.item(index);
			if (node.getNodeName().equals("object")) {
				NamedNodeMap attributeNamedNodeMap = node.getAttributes();
		  	String strTestcaseId = attributeNamedNodeMap.getNamedItem("id").getNodeValue();
		  	String strResult = attributeNamedNodeMap.getNamedItem("result").getNodeValue();
		  	Integer.parseInt(strTestcaseId);
				
				switch (Short.parseShort(strResult)) {
				case 0:
					nbTestcaseNotExecuted++;
					break;
				case 1:
					nbTestcaseSuccess++;
					break;
				case 2:
					nbTestcaseFailure++;
					break;
				case 3:
					nbTestcaseIndefinite++;
					break;
				case 4:
					nbTestcaseNotExecutable++;
					break;
				}
			}
		}
		
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "nbTestcaseSuccess       = " + nbTestcaseSuccess);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "nbTestcaseFailure       = " + nbTestcaseFailure);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "nbTestcaseIndefinite    = " + nbTestcaseIndefinite);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "nbTestcaseNotExecutable = " + nbTestcaseNotExecutable);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "nbTestcaseNotExecuted   = " + nbTestcaseNotExecuted);
		
		// The property decides whether not-executable results count in the denominator. With 6
		// successes, 2 failures, 1 indefinite, 1 not executable and 0 not executed, the total is 9
		// when ignored and 10 otherwise.
		boolean ignoreNotExecutableInProgressAndQuality = AppContext.applicationPropsAlt.doesIgnoreNotExecutableInProgressAndQuality();
		int ignorableNotExecutable = ignoreNotExecutableInProgressAndQuality ? 0 : nbTestcaseNotExecutable;
		
		double nbTestcaseTotal = nbTestcaseSuccess + nbTestcaseFailure + nbTestcaseIndefinite + ignorableNotExecutable + nbTestcaseNotExecuted;
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "nbTestcasesTotal        = " + nbTestcaseTotal);
		// Executed means success, failure or indefinite. With the numbers above this gives 100% or
		// 90%, and the success rate gives 66.67% or 60%. An empty result list gives 0 rather than
		// a division by zero.
		double percentageTestcaseExecuted = (nbTestcaseTotal > 0) ? 100.0 * (nbTestcaseSuccess + nbTestcaseFailure + nbTestcaseIndefinite) / nbTestcaseTotal : 0;
		double percentageTestcaseSuccess = (nbTestcaseTotal > 0) ? 100.0 * nbTestcaseSuccess / nbTestcaseTotal : 0;
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "percentageTestcasesExecuted = " + percentageTestcaseExecuted + "");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "percentageTestcasesSuccess  = " + percentageTestcaseSuccess + "");
		
		// One slot per bug-tracking connector, indexed like AppContext.bugTrackingConnectorTypes;
		// the loop below fills each slot according to that connector's type.
		HashMap [] bugHashtableArray = new HashMap [AppContext.bugTrackingPropsAlt.nbConnectors];
		HashMap [] statusCountHashtableArray = new HashMap [AppContext.bugTrackingPropsAlt.nbConnectors];
		Vector [] closedBugStatusVectorArray = new Vector [AppContext.bugTrackingPropsAlt.nbConnectors];
		
		for (int index = 0; index < AppContext.bugTrackingPropsAlt.nbConnectors; index++) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "================================ index=" + index + " =======================================");
					
			// Empty defaults are set before the switch, so a connector type that matches no case
			// still leaves non-null maps and vectors, and the totals loop can read every index.
			statusCountHashtableArray[index] = new HashMap();
			
			closedBugStatusVectorArray[index] = new Vector();
			
			switch (AppContext.bugTrackingConnectorTypes[index]) {
			case 1:
				// For type 1 the engine supplies the status counts for the SUT directly, keyed by
				// status string, with CIdDescriptor counts as values.
				statusCountHashtableArray[index] = ServiceLocator.getSelectEngine().getDefectStatusCounts("" + sutId);
				closedBugStatusVectorArray[index] = acme.DescriptionFormatter.getClosedStatuses();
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
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "retrieving the defects found indirectly on SUT " + sutId + "...");
				// The connector index is passed so that only defects from this connector's tracker
				// are listed; each object's id attribute becomes an Integer in defectIds.
				Node linkedDefectReservedObject = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedDefects(index, ""+sutId)).getFirstChild();
				Vector defectIds = new Vector();
	    	NodeList objectNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(linkedDefectReservedObject, "object");
	    	for (int i2 = 0; i2 < objectNodeList.getLength(); i2++) {
	  	  	NamedNodeMap attributeNamedNodeMap = objectNodeList.item(i2).getAttributes();
	 		  String idStr = attributeNamedNodeMap.getNamedItem("id").getNodeValue();
	 		  defectIds.add(Integer.valueOf(Integer.parseInt(idStr)));
	      }
	    	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "list of third-party defects linked to the SUT: " + defectIds);
	    	

	    	// retrieving the whole bug tree (cached)
	    	boolean isDefectFilterEnabled = false;
	    	long startTime2 = CCalendarUtils.getCurrentTimeMillis();
	    	// The whole defect tree is cached under the key "9_false" and reused whenever present;
	    	// unlike getSutTree, this path makes no change check before using it.
	    	String bugTreeString = AuthSessionUtils.getTreeCache2(session, "", "9_" + isDefectFilterEnabled);
				if (bugTreeString != null) {
					long endTime2	= CCalendarUtils.getCurrentTimeMillis();
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO FETCH BUG CACHE: " + CCalendarUtils.millisTimeToDurationString(endTime2 - startTime2 ));
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				} else {
					bugTreeString = ServiceLocator.getSpecificationTreeBuilder().getDefectTree(session, "", isDefectFilterEnabled);
					AuthSessionUtils.insertTreeCache2(session, "9_" + isDefectFilterEnabled, CCalendarUtils.getCurrentTimeMillisUTC(), bugTreeString);
	    		long endTime2 = CCalendarUtils.getCurrentTimeMillis();
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO FETCH FRESH BUG TREE AND CACHE IT: " + CCalendarUtils.millisTimeToDurationString(endTime2 - startTime2 ));
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				}
				
				// The full tree is narrowed to the defects linked to this SUT, keyed per defect
				// with a CDefectDescriptor as value.
				bugHashtableArray[index] = SpecificationTreeBuilder.defectsFromJson(session, index, bugTreeString, defectIds);
	    	
	    	// Builds a count per status string. Three defects with status "5" and one with "7"
	    	// give {"5": 3, "7": 1}; each increment replaces the descriptor instead of changing it
	    	// in place.
	    	for (Iterator iterator3 = bugHashtableArray[index].entrySet().iterator(); iterator3.hasNext();) {
					Map.Entry entry3 = (Map.Entry) iterator3.next();
					CDefectDescriptor defectDescriptor = (CDefectDescriptor) entry3.getValue();
					String bugStatus = "" + defectDescriptor.status;
					
					if (statusCountHashtableArray[index].get(bugStatus) != null) {
						int act = ((CIdDescriptor) statusCountHashtableArray[index].get(bugStatus)).id;
						statusCountHashtableArray[index].put(bugStatus, new CIdDescriptor(act + 1));
					} else statusCountHashtableArray[index].put(bugStatus, new CIdDescriptor(1));
					
	    	}
	    	
				closedBugStatusVectorArray[index] = DescriptionFormatter.getClosedStatuses();
						break;
			default:
				break;
		}
	  }
	  
	  CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "statusCountHashtable=" + statusCountHashtableArray);
	  
	  
    double percentageBugClosed = 0;
    
    int total = 0;
    int nbBugClosed = 0;
    // Counts from every connector are added into one total, so the closed share is weighted by
    // defect count and not averaged per connector.
    for (int bugTrackingSystemIndex=0; bugTrackingSystemIndex < AppContext.bugTrackingPropsAlt.nbConnectors; bugTrackingSystemIndex++) {
    	for (Iterator iterator3 = statusCountHashtableArray[bugTrackingSystemIndex].entrySet().iterator(); iterator3.hasNext();) {
  			Map.Entry entry3 = (Map.Entry) iterator3.next();
  			String bugStatus = (String) entry3.getKey();
  			int value = ((CIdDescriptor) entry3.getValue()).id;
        // A status counts as closed only when its string form is in that connector's closed list;
        // the "" + prefix makes the key a String for contains.
        if (closedBugStatusVectorArray[bugTrackingSystemIndex].contains("" + bugStatus)) {
        	nbBugClosed += value;
        }
        total += value;
    	}
    }
    // With 3 defects in a closed status out of 12 the result is 25.0; with no defects at all it
    // stays 0.
    if (total > 0) percentageBugClosed = 100.0 * nbBugClosed / total;
  	
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "percentageBugClosed  = " + percentageBugClosed);


    
		// The n fields are read here as fractions and multiplied by 100 when written, so n1 =
		// 0.425 is shown as 42.5.
		CSutCoverageDescriptor sutCoverageDescriptor = ServiceLocator.getSpecificationTreeBuilder().computeSutCoverage(session, sutId);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "N1 = " + sutCoverageDescriptor.n1);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "N2 = " + sutCoverageDescriptor.n2);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "N3 = " + sutCoverageDescriptor.n3);
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{\"dataProvider\": [");
		returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Cov_by_reqs_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals((100.0 * sutCoverageDescriptor.n1)) + "},");
		// With specifications in the lifecycle, n2 is the specification coverage and n3 the test
		// coverage. Without them, the line after the else writes n2 as the test coverage and no
		// specification row appears.
		if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Cov_by_specs_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(100.0 * sutCoverageDescriptor.n2) + "},");
		if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
			returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Cov_by_tests_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(100.0 * sutCoverageDescriptor.n3) + "},");
		} else {
			returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Cov_by_tests_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(100.0 * sutCoverageDescriptor.n2) + "},");
		}
		returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Testcases_ready_for_manual_run_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(percentageReadyForManualRun) + "},");
		returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Testcases_ready_for_automated_run_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(percentageReadyForAutomatedRun) + "},");
		returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Testcases_executed_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(percentageTestcaseExecuted) + "},");
  	returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Testcases_success_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(percentageTestcaseSuccess) + "},");
  	returnStringBuffer.append("{\"metric\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("report.Bugs_closed_percent")) + "\", \"value\":" + CUtils.roundTo2Decimals(percentageBugClosed) + "}");
  	returnStringBuffer.append("]}");
  	
  	return returnStringBuffer.toString();
	}
	
	/**
	 * Returns the engine's numeric id as an int response; a null or non-numeric answer from the
	 * engine becomes -1 instead of an error.
	 */
	public static String getSutNumericId(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		
		String numericId = ServiceLocator.getSelectEngine().getNumericId(sutId);
		
		int _numericId = -1;
		try {
			_numericId = Integer.parseInt(numericId);
		} catch (NumberFormatException exception) {
		}
		
		return ApiResponses.intResponse(_numericId);
	}
	
	/**
	 * Resolves the SUT's numeric id and returns isDescendantFolder for it and
	 * AppContext.intSettingB, the same folder that removeSuts moves SUTs into. Integer.parseInt
	 * throws NumberFormatException for null as well as for bad text, so both give false.
	 */
	public static boolean canAccessSut(String strSutId) {
		int _numericId = -1;
		try {
			_numericId = Integer.parseInt(ServiceLocator.getSelectEngine().getNumericId(strSutId));
		} catch (NumberFormatException exception) {
			return false;
		}
		
		return ServiceLocator.getSpecificationTreeBuilder().isDescendantFolder(_numericId, AppContext.intSettingB);
	}
	
	/**
	 * Unlike getSutTree, the right check comes after the parameter checks, so malformed input is
	 * reported first. Returns the engine's coverage output for the day range as it is.
	 */
	public static String getSutCoverageByDate(HttpSession session, String sutId, String startDate, String stopDate) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkDate("startDate", startDate)) != null) return responseString;
		if ((responseString =	ApiResponses.checkDate("stopDate", stopDate)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 339)) != null) return responseString;
		
		Calendar start = CCalendarUtils.stringToCalendar(startDate);
		// The start is moved to 00:00:00.001 and the stop to 23:59:59.999 of their days, so both
		// given days are covered in full whatever time of day the input carried.
		start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 1);
		Calendar stop = CCalendarUtils.stringToCalendar(stopDate);
		stop.set(Calendar.HOUR_OF_DAY, 23); stop.set(Calendar.MINUTE, 59); stop.set(Calendar.SECOND, 59); stop.set(Calendar.MILLISECOND, 999);
		
		// The test condition is built from the SUT id alone; the id is also passed as an int,
		// which is why it must have passed the id check first.
		String condition = AdminApiHandler.buildSutTestCondition(sutId);
		return ServiceLocator.getSelectEngine().getCoverageByDate(start, stop, condition, Integer.parseInt(sutId));
		
	}
	
	/**
	 * Same checks and day bounds as getSutCoverageByDate; only the engine call differs, returning
	 * chart data for the range.
	 */
	public static String getSutChartByDate(HttpSession session, String sutId, String startDate, String stopDate) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkDate("startDate", startDate)) != null) return responseString;
		if ((responseString =	ApiResponses.checkDate("stopDate", stopDate)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 339)) != null) return responseString;
		
		Calendar start = CCalendarUtils.stringToCalendar(startDate);
		start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 1);
		Calendar stop = CCalendarUtils.stringToCalendar(stopDate);
		stop.set(Calendar.HOUR_OF_DAY, 23); stop.set(Calendar.MINUTE, 59); stop.set(Calendar.SECOND, 59); stop.set(Calendar.MILLISECOND, 999);
		
		String condition = AdminApiHandler.buildSutTestCondition(sutId);
		return ServiceLocator.getSelectEngine().getChartByDate(start, stop, condition, Integer.parseInt(sutId));
		
	}
	public static String getSutRequirements(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString = ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		// Right 342 is checked after the id, and the engine's requirement list is converted from
		// XML to JSON.
		if ((responseString =	ApiResponses.checkRight(session, 342)) != null) return responseString;
		
		String reqList =  ServiceLocator.getSelectEngine().getRequirements("" + sutId);
		return CConversionUtils.xmlToJson(reqList);
	}
	
	public static String getSutDefects(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 343)) != null) return responseString;
		
		// Returns as JSON the same testcase-results XML that getTestResultsChart and
		// getSutProgressReport parse, under right 343.
		String defectList =  ServiceLocator.getSelectEngine().getTestcaseResults("" + sutId);
		return CConversionUtils.xmlToJson(defectList);
	}
	
	/** the defects reported as found in the SUT */
	public static String getSutDefectsFoundInManually(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 343)) != null) return responseString;
		
		// The second argument 1 picks the reported-in list; getSutDefectsFixedIn passes 2 to the
		// same engine call.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSutDefectsXml(sutId, 1));
	}
	
	/** the defects linked to the test executions of the sessions run on the SUT */
	public static String getSutDefectsFoundInThroughTests(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 343)) != null) return responseString;
		
		// Uses a separate engine query for defects reached through test executions, under the same
		// right 343 as the other defect lists.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSutDefectsFoundThroughTestsXml(sutId));
	}
	
	/** the defects fixed in the SUT */
	public static String getSutDefectsFixedIn(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 343)) != null) return responseString;
		
		// Same query as getSutDefectsFoundInManually with selector 2.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSutDefectsXml(sutId, 2));
	}
	
	public static String getSutAttachments(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 345)) != null) return responseString;
		
		// The SUT's session ids are passed to buildResultsJson, which builds the response from
		// them.
		Vector condition = ServiceLocator.getSelectEngine().getSessionIds(sutId);
		return AdminApiHandler.buildResultsJson(condition);
	}
	
	/**
	 * Returns pie-chart data classifying the SUT's requirements as success, failure, not tested,
	 * not testable or partially tested, with a localized explanation. Per-connector coverage stats
	 * come from ConnectionRecovery, and each is reduced to one result code.
	 */
	public static String getSutTestResultsPie(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 340)) != null) return responseString;
		
		String timetag = "" + String.valueOf(session.getAttribute("timetag_id"));
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		// Every //testcase node of the SUT's testcase tree is gathered into a map;
		// computeRequirementCoverageStats then returns one Hashtable per requirement connector,
		// keyed by Integer id.
		HashMap descendantTestIdHashMap = ConnectionRecovery.collectStatusMap(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseTree("" + sutId)), "//testcase"), true);
		
		@SuppressWarnings("unchecked")
		Hashtable [] htbsTestcaseAndCoverage4Results = ConnectionRecovery.computeRequirementCoverageStats("" + sutId, descendantTestIdHashMap, timetag);
		
		int nbNot = 0;
    int nbSuc = 0;
		int nbFai = 0;
		int nbNotE = 0;
		int nbPar = 0;

    for (int projectDbIndex=0; projectDbIndex < AppContext.requirementPropsAlt.nbConnectors; projectDbIndex++) {
  		Hashtable testIdAndCoverage4ResultsHashtable = htbsTestcaseAndCoverage4Results[projectDbIndex];
  	  
  	  try {
	  	  for (Enumeration enumeration = testIdAndCoverage4ResultsHashtable.keys(); enumeration.hasMoreElements();) {
	  		  Integer key = (Integer) enumeration.nextElement();
	  		  CCoverageStats coverageStats = (CCoverageStats) testIdAndCoverage4ResultsHashtable.get(key);
	 		  	
					// Turns each item's coverage counts into one result code; the property decides
					// whether not-executable results count as significant.
					int result = CLauncherUtils.testcasesResultsToTestResult(coverageStats, AppContext.applicationPropsAlt.isNotExecutableSignificantResultInTestcases());
					switch (result) {
					case 0:
						nbNot++;
						break;
					case 1:
						nbSuc++;
						break;
					case 2:
						nbFai++;
						break;
					case 4:
						nbNotE++;
						break;
					// Code 3 and any code not listed fall into partially tested, so the five
					// slices always add up to the number of entries read.
					default:
						nbPar++;
						break;
	  		  	}
	 			}
    	} catch (Exception exception) {
      	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "exception retrieving data from the hashtable to feed the piechart: " + exception);
      	exception.printStackTrace();
      }
    }
    
    int s = 0;
		// When not-testable items are ignored, s leaves out nbNotE. With 4 success, 2 failure, 1
		// not tested and 3 not testable, s is 7 or 10.
		if (AppContext.applicationPropsAlt != null && AppContext.applicationPropsAlt.doesIgnoreNotExecutableInProgressAndQuality()) {
	  	s = nbSuc + nbFai + nbNot + nbPar;
		} else {
			s = nbSuc + nbFai + nbNot + nbNotE + nbPar;
		}
		// 100 * nbSuc / s is integer division, so the value is already truncated before
		// Math.round. 4 out of 7 gives 57 and 1 out of 3 gives 33.
		int successRate = (s > 0) ? Math.round(100 * nbSuc / s) : 0;

		StringBuffer explaination = new StringBuffer();
  		// The explanation holds localized sentences joined with HTML <br/>, and it is JSON-escaped
  		// as a whole when written below.
  		explaination.append(localization.getTerm("label.Test_or_testcase_results_information", "element.the_tests") + " ");

			explaination.append( localization.getTerm(
					"label.Requirement_or_specification_results_information",
					"" + nbSuc,
					"for_future_quality", "" + nbFai, "" + nbNot, "" + nbNotE, "" + nbPar,
					"element.requirements") + "<br/>");
			
  		explaination.append( localization.getTerm("label.Test_or_testcase_or_step_results_success_percentage", "" + successRate, "element.requirements") + "<br/>");
  	
  		StringBuffer returnStringBuffer = new StringBuffer();
  		returnStringBuffer.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(explaination.toString()) + "\",");
  		returnStringBuffer.append("\"dataProvider\": [");
  		// The five slices have fixed colours and the same localized text as category and label;
  		// only the counts change between calls.
  		returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Success")) + "\", \"value\":" + nbSuc + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Success")) + "\",\"color\":\"#17d903\"},");
  		returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Failure")) + "\", \"value\":" + nbFai + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Failure")) + "\",\"color\":\"#fd0909\"},");
      returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_tested")) + "\", \"value\":" + nbNot + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_tested")) + "\",\"color\":\"#dfdfdf\"},");
      returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_testable")) + "\", \"value\":" + nbNotE + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_testable")) + "\",\"color\":\"#bbbbbb\"},");
  		returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Partially_tested")) + "\", \"value\":" + nbPar + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Partially_tested")) + "\",\"color\":\"#ff7f01\"}");
  		returnStringBuffer.append("]}");
  		
  		return returnStringBuffer.toString();
	}
	
	/**
	 * Returns one row per item that has coverage stats, giving its connector index, its id and
	 * five counts. The order of the counts matches columns_labels: success, failure, indefinite,
	 * not executed, not executable.
	 */
	public static String getSutTestResultsColumns(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 340)) != null) return responseString;
		
		String timetag = "" + String.valueOf(session.getAttribute("timetag_id"));
		HashMap descendantTestIdHashtable = ConnectionRecovery.collectStatusMap(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseTree("" + sutId)), "//testcase"), true);
		@SuppressWarnings("unchecked")
		Hashtable [] htbsTestcaseAndCoverage4Results = ConnectionRecovery.computeRequirementCoverageStats("" + sutId, descendantTestIdHashtable, timetag);
		
		
		StringBuffer returnStringBuffer = new StringBuffer();
		boolean isFirst = true;
		returnStringBuffer.append("{");
		returnStringBuffer.append("\"columns_labels\":[");
		// These labels are written unescaped, unlike the labels in the pie and coverage responses.
		returnStringBuffer.append("\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Success") + "\",");
		returnStringBuffer.append("\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Failure") + "\",");
		returnStringBuffer.append("\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Indefinite") + "\",");
		returnStringBuffer.append("\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Not_executed") + "\",");
		returnStringBuffer.append("\"" + ((CLocalization) session.getAttribute("localization")).getTerm("label.Not_executable") + "\"");
		returnStringBuffer.append("],");
		returnStringBuffer.append("\"objects\": {");
		returnStringBuffer.append("\"object\":[");
		for (int projectDbIndex=0; projectDbIndex < AppContext.requirementPropsAlt.nbConnectors; projectDbIndex++) {
			Hashtable testIdAndCoverage4ResultsHashtable = htbsTestcaseAndCoverage4Results[projectDbIndex];
		  // isFirst is shared across all connectors, so commas separate rows inside and across
		  // connector tables; rows are written in Hashtable order, which is not sorted.
		  for (Iterator iterator = testIdAndCoverage4ResultsHashtable.entrySet().iterator(); iterator.hasNext();) {
			  Map.Entry entry = (Map.Entry) iterator.next();
		  	int testId = (Integer) entry.getKey();
			  CCoverageStats coverageStats = (CCoverageStats) entry.getValue();
			  if (isFirst)	{
					isFirst = false;
				} else {
					returnStringBuffer.append(",");
				}
			  returnStringBuffer.append("{");
			  returnStringBuffer.append("\"cIndex\":\"" + projectDbIndex + "\",");
			  returnStringBuffer.append("\"id\":\"" + testId + "\",");
			  returnStringBuffer.append("\"columns\": [" +
			  		coverageStats.nbSuccess + "," +
			  		coverageStats.nbFailure + "," +
			  		coverageStats.nbIndefinite + "," +
			  		coverageStats.nbNotExecuted + "," +
			  		coverageStats.nbNotExecutable + "]");
			  returnStringBuffer.append("}");
		  }
		}
		returnStringBuffer.append("]}}");
		
		return returnStringBuffer.toString();
	}
	
	/**
	 * Groups coverage results by requirement type. Each connector's item ids go to
	 * getRequirementsByType, and the distinct types found become rows. Each row sums the
	 * CCoverageStats of all items of that type over every connector.
	 */
	public static String getSutRequirementTypeResults(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 340)) != null) return responseString;
		
		String timetag = "" + String.valueOf(session.getAttribute("timetag_id"));
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		
		HashMap descendantTestcaseIdHashtable = ConnectionRecovery.collectStatusMap(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getTestcaseTree("" + sutId)), "//testcase"), true);
		@SuppressWarnings("unchecked")
		Hashtable [] htbsTestcaseAndCoverage4Results = ConnectionRecovery.computeRequirementCoverageStats("" + sutId, descendantTestcaseIdHashtable, timetag);

    // retrieving the requirement types of all the requirements having results
		Vector [] reqVectorArray = new Vector [AppContext.requirementPropsAlt.nbConnectors];
		HashMap [] reqHashtableArray = new HashMap [AppContext.requirementPropsAlt.nbConnectors];
		Vector globalVector = new Vector();
		for (int projectDbIndex=0; projectDbIndex < AppContext.requirementPropsAlt.nbConnectors; projectDbIndex++) {
			// The keys of each connector's coverage table are used as the ids to classify, so only
			// items that have results get a type.
			reqVectorArray[projectDbIndex] = new Vector(htbsTestcaseAndCoverage4Results[projectDbIndex].keySet());
			reqHashtableArray[projectDbIndex] = ServiceLocator.getSelectEngine().getRequirementsByType(reqVectorArray[projectDbIndex]);
			for (Iterator iterator2 = reqHashtableArray[projectDbIndex].keySet().iterator(); iterator2.hasNext();) {
				Integer requirementType = (Integer) iterator2.next();
				// Types are deduplicated across connectors and kept in order of first appearance,
				// which becomes the order of the rows.
				if (!globalVector.contains((int) requirementType.intValue())) globalVector.add((int) requirementType.intValue());
			}
		}
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{");
		
		returnStringBuffer.append("\"perType\": {");
		returnStringBuffer.append("\"dataProvider\": [");
		for (int index=0; index < globalVector.size(); index++) {
			int requirementType = (Integer) globalVector.get(index);
			// Type 10 takes the label "report.globaltype.Functional"; every other type takes its
			// name from RequirementFormatter.
			returnStringBuffer.append("{\"requirementType\": \"" +
					((requirementType == 10) ?
							localization.getTerm("report.globaltype.Functional") :
							RequirementFormatter.getRequirementTypeName(requirementType, localization)) +
					"\",");
			CCoverageStats resultStat = new CCoverageStats(0,0,0,0,0);
			// loop on connectors
		  for (int projectDbIndex=0; projectDbIndex < AppContext.requirementPropsAlt.nbConnectors; projectDbIndex++) {
				Hashtable testIdAndCoverage4ResultsHashtable = htbsTestcaseAndCoverage4Results[projectDbIndex];
				// A connector with no items of this type is skipped, so a type found on only one
				// connector still sums correctly.
				CIdArrayDescriptor idArrayDescriptor = (CIdArrayDescriptor) reqHashtableArray[projectDbIndex].get(requirementType);
				if (idArrayDescriptor == null) continue;
				ArrayList idArrayList = idArrayDescriptor.idArray;
				for (Iterator iterator2 = idArrayList.iterator(); iterator2.hasNext();) {
					int testId = (Integer) iterator2.next();
					
					CCoverageStats coverageStats = (CCoverageStats) testIdAndCoverage4ResultsHashtable.get(testId);
					// Each item's stats are added into resultStat, so two items with 2 and 3
					// successes give a row with 5.
					resultStat.addStats(coverageStats);
				}
			}
			
			returnStringBuffer.append("\"data\": [");
			returnStringBuffer.append("{\"" + localization.getTerm("label.Success") + "\": " + resultStat.nbSuccess + "},");
			returnStringBuffer.append("{\"" + localization.getTerm("label.Failure") + "\": " + resultStat.nbFailure + "},");
			returnStringBuffer.append("{\"" + localization.getTerm("label.Indefinite") + "\": " + resultStat.nbIndefinite + "},");
			returnStringBuffer.append("{\"" + localization.getTerm("label.Not_executed") + "\": " + resultStat.nbNotExecuted + "},");
			returnStringBuffer.append("{\"" + localization.getTerm("label.Not_executable") + "\": " + resultStat.nbNotExecutable + "}");
			returnStringBuffer.append("]}");
			// The comma goes after every row except the last, which keeps the array valid JSON for
			// any number of types.
			if (index < globalVector.size() -1) returnStringBuffer.append(",");
		}
		returnStringBuffer.append("]}");
		returnStringBuffer.append("}");
		
		return returnStringBuffer.toString();
	}
	
	/**
	 * Returns the requirement coverage pie for a SUT. It shows the percentage from
	 * computeSutCoverage, the manually set coverage value, how many linked requirements appear in
	 * the user's requirement tree, and which related requirements are not linked.
	 */
	public static String getSutCoverageReport(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		Node sutNode = ServiceLocator.getSelectEngine().getSut(sutId, false, (CLocalization) session.getAttribute("localization"));
		
		// Form item 3 of the current (not frozen) item holds the manually set coverage and is only
		// quoted in the explanation text.
		short manualCoverageValue = CXmlDocumentFactory.getNodeShortValueFromXPath(sutNode, "//formItem[@id='3']/@value");
		
		
		Vector sutIds = new Vector(); sutIds.add(sutId);
		Document documentObject = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedRequirements(sutIds));
		NodeList requirementsNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(documentObject, "//object");
		
		int nbCoveredByTests = 0;
		// The requirement tree is fetched once as JSON and then searched as text for each linked
		// requirement, rather than being parsed.
		String jsonString = RequirementApi.getRequirementsTree2(session, "", "false", "true", null);
		
		// counting the linked requirements that appear in the tree
		for(int requirementIndex=0; requirementIndex < requirementsNodeList.getLength(); requirementIndex++) {
			Node requirementNode = requirementsNodeList.item(requirementIndex);
			
			// For cIndex 0 and id 42 the text searched for is "cIndex":0,"id":42; the match
			// depends on those two keys being next to each other in that order in the tree JSON.
			if (jsonString.contains("\"cIndex\":" + Integer.parseInt(requirementNode.getAttributes().getNamedItem("cIndex").getNodeValue()) + ",\"id\":" + Integer.parseInt(requirementNode.getAttributes().getNamedItem("id").getNodeValue()))) {
				nbCoveredByTests++;
			}
		}
		
		CSutCoverageDescriptor sutCoverageDescriptor = ServiceLocator.getSpecificationTreeBuilder().computeSutCoverage(session, sutId);
		// A null coverage result is replaced by a default descriptor, so the percentage below
		// reads that default instead of failing.
		if (sutCoverageDescriptor == null) sutCoverageDescriptor = new CSutCoverageDescriptor();
		
		StringBuffer explaination = new StringBuffer();
		double percent = 100.0 * sutCoverageDescriptor.n1;
		explaination.append(localization.getTerm("label.This_object_manually_set_as_covered",
				"element.This_sut", "element.some_requirements", "" + manualCoverageValue) + "<br/>");
		if (AppContext.applicationPropsAlt.isCoverageRequirementStatusEnabled() || (AppContext.applicationPropsAlt.isCoverageRequirementPriorityEnabled())) {
			explaination.append(localization.getTerm("label.This_object_automatically_set_as_covered_readyness2", "~" + CUtils.roundTo2Decimals(percent)) + "<br/>");
		}
		// Plural and singular element terms are chosen by count; with 0 covering requirements no
		// sentence is added.
		if (nbCoveredByTests > 1) {
			explaination.append(localization.getTerm("label.This_object_is_covered_by",
					"element.This_sut", "element.requirements", "" + nbCoveredByTests));
		} else if (nbCoveredByTests == 1) {
			explaination.append(localization.getTerm("label.This_object_is_covered_by",
					"element.This_sut", "element.requirement", "" + nbCoveredByTests));
		}
		
		
		// list of items related but not linked
		String relatedItemString = null;
		// Related items are fetched only when at least one linked requirement was found in the
		// tree. The returned string is embedded raw as the relatedItems JSON value.
		if (nbCoveredByTests > 0) {
			relatedItemString = getUnlinkedRelatedItems(session, sutId);
			int nbOfRelatedItems = ApiResponses.countObjects(relatedItemString);
			if (nbOfRelatedItems > 1) {
				explaination.append(" " + localization.getTerm("label.This_object_is_also_related_with", "" + nbOfRelatedItems, "element.requirements"));
			} else if (nbOfRelatedItems == 1) {
				explaination.append(" " + localization.getTerm("label.This_object_is_also_related_with", "" + nbOfRelatedItems, "element.requirement"));
			}
			explaination.append("<br/>");
		}
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(explaination.toString()) + "\",");
		if (relatedItemString != null) returnStringBuffer.append("\"relatedItems\": " + relatedItemString + ",");
		returnStringBuffer.append("\"dataProvider\": [");
		// The two slices are complements: n1 = 0.425 gives Covered 42.5 and Not covered 57.5.
		returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Covered")) + "\", \"value\":" + CUtils.roundTo2Decimals(percent) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Covered")) + "\",\"color\":\"#b2a1cf\"},");
  	returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_Covered")) + "\", \"value\":" + CUtils.roundTo2Decimals(100.0 - percent) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_Covered")) + "\",\"color\":\"#ebebeb\"}");
  	returnStringBuffer.append("]}");
  	
  	return returnStringBuffer.toString();
	}
	
	/**
	 * Same pie layout as getSutCoverageReport, but based on linked specifications and the n2
	 * fraction; the count of //object nodes only picks the wording of the explanation.
	 */
	public static String getSutRequirementCoverage(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		
		Vector strSutIdVector = new Vector(); strSutIdVector.add(sutId);
		Document documentObject = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedSpecifications(strSutIdVector));
		NodeList requirementsNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(documentObject, "//object");
		
		int nbCoveredBySpecification = requirementsNodeList.getLength();
		
		CSutCoverageDescriptor sutCoverageDescriptor = ServiceLocator.getSpecificationTreeBuilder().computeSutCoverage(session, sutId);
		if (sutCoverageDescriptor == null) sutCoverageDescriptor = new CSutCoverageDescriptor();
		
		StringBuffer explaination = new StringBuffer();
		double percent = 100.0 * sutCoverageDescriptor.n2;
		explaination.append(localization.getTerm("label.This_object_automatically_set_as_covered",
				"element.This_sut", "element.some_specifications", "~" + CUtils.roundTo2Decimals(percent)) + "<br/>");
		if (AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled() || AppContext.applicationPropsAlt.isCoverageSpecificationPriorityEnabled()) {
			explaination.append(localization.getTerm("label.This_object_automatically_set_as_covered_readyness2", "~" + CUtils.roundTo2Decimals(percent)) + "<br/>");
		}
		if (nbCoveredBySpecification > 1) {
			explaination.append(localization.getTerm("label.This_object_is_covered_by",
					"element.This_sut", "element.specifications", "" + nbCoveredBySpecification) + "<br/>");
		} else if (nbCoveredBySpecification == 1) {
			explaination.append(localization.getTerm("label.This_object_is_covered_by",
					"element.This_sut", "element.specification", "" + nbCoveredBySpecification) + "<br/>");
		}
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(explaination.toString()) + "\",");
		returnStringBuffer.append("\"dataProvider\": [");
		returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Covered")) + "\", \"value\":" + CUtils.roundTo2Decimals(percent) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Covered")) + "\",\"color\":\"#b2a1cf\"},");
  	returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_Covered")) + "\", \"value\":" + CUtils.roundTo2Decimals(100.0 - percent) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_Covered")) + "\",\"color\":\"#ebebeb\"}");
  	returnStringBuffer.append("]}");
  	
  	return returnStringBuffer.toString();
	}
	
	public static String getSutTestCoverage(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId)) != null) return responseString;
		
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		
		Vector sutIdVector = new Vector(); sutIdVector.add(sutId);
		String timetag = "" + String.valueOf(session.getAttribute("timetag_id"));
		NodeList objectNodeList =
					CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedTests(sutIdVector, timetag)), "//object");

		int nbCoveredByTests = objectNodeList.getLength();
		
		CSutCoverageDescriptor sutCoverageDescriptor = ServiceLocator.getSpecificationTreeBuilder().computeSutCoverage(session, sutId);
		
		if (sutCoverageDescriptor == null) sutCoverageDescriptor = new CSutCoverageDescriptor();
		
		StringBuffer explaination = new StringBuffer();
		// The choice of n3 or n2 mirrors getSutProgressReport, so the test-coverage value shown
		// here matches the progress report's test row.
		double percent = 100.0 * (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() ? sutCoverageDescriptor.n3 : sutCoverageDescriptor.n2);
		explaination.append(localization.getTerm("label.This_object_automatically_set_as_covered",
				"element.This_sut", "element.some_tests", "~" + CUtils.roundTo2Decimals(percent)) + "<br/>");
		// The readiness sentence is added when any of the three coverage properties is enabled.
		if (AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled() || AppContext.applicationPropsAlt.isCoverageSpecificationPriorityEnabled() ||
				AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
			explaination.append(localization.getTerm("label.This_object_automatically_set_as_covered_readyness", "~" + CUtils.roundTo2Decimals(percent)) + "<br/>");
		}
		if (nbCoveredByTests > 1) {
			explaination.append(localization.getTerm("label.This_object_is_covered_by",
					"element.This_sut", "element.tests", "" + nbCoveredByTests) + "<br/>");
		} else if (nbCoveredByTests == 1) {
			explaination.append(localization.getTerm("label.This_object_is_covered_by",
					"element.This_sut", "element.test", "" + nbCoveredByTests) + "<br/>");
		}
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(explaination.toString()) + "\",");
		returnStringBuffer.append("\"dataProvider\": [");
		returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Covered")) + "\", \"value\":" + CUtils.roundTo2Decimals(percent) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Covered")) + "\",\"color\":\"#b2a1cf\"},");
  	returnStringBuffer.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_Covered")) + "\", \"value\":" + CUtils.roundTo2Decimals(100.0 - percent) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization) session.getAttribute("localization")).getTerm("label.Not_Covered")) + "\",\"color\":\"#ebebeb\"}");
  	returnStringBuffer.append("]}");
  	
  	return returnStringBuffer.toString();
	}
	
	public static String getSutsByIds(HttpSession session, String sutIds) {
		// Ids come as a comma-separated string; checkIntegerList validates the whole vector before
		// the right check and the query.
		Vector v = CConversionUtils.delimitedStringToStringVector(sutIds, ",");
		
		String responseString;
		if ((responseString = ApiResponses.checkIntegerList("sutIds", v			)) != null) return responseString;
		
		if ((responseString =	ApiResponses.checkRight(session, 305)) != null) return responseString;
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedRequirements(v));
	}
	
	/**
	 * Returns requirements related to the given SUTs that are not linked to them, as a list of
	 * cIndex/id pairs. Both sets are keyed as "cIndex-id" strings, and the related set is filtered
	 * against the linked one.
	 */
	public static String getUnlinkedRelatedItems(HttpSession session, String sutIds) {
		Vector v = CConversionUtils.delimitedStringToStringVector(sutIds, ",");
		
		String responseString;
		if ((responseString = ApiResponses.checkIntegerList("sutIds", v			)) != null) return responseString;
		
		if ((responseString =	ApiResponses.checkRight(session, 305)) != null) return responseString;
		
		
		Document docObj = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedRequirements(v));
		Vector linkedItemVector = new Vector();
		NodeList objectNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(docObj, "list/object");
		for(int index=0; index < objectNodeList.getLength(); index++) {
			NamedNodeMap attributeNamedNodeMap = objectNodeList.item(index).getAttributes();
			// Joining connector index and id means the same id on two connectors stays distinct.
			// Linked {"0-5"} and related {"0-5", "1-7"} give one output object with cIndex "1" and
			// id "7".
			linkedItemVector.add(attributeNamedNodeMap.getNamedItem("cIndex").getNodeValue() + "-" + attributeNamedNodeMap.getNamedItem("id").getNodeValue());
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "linkedVector = " + linkedItemVector);
		
		Document relatedObjectDocument = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getRelatedRequirements(v));
		Vector relatedVector = new Vector();
		objectNodeList = CXmlDocumentFactory.getNodeObjListFromXPath(relatedObjectDocument, "list/object");
		for(int i = 0; i < objectNodeList.getLength(); i++) {
			NamedNodeMap attributeNamedNodeMap = objectNodeList.item(i).getAttributes();
			relatedVector.add(attributeNamedNodeMap.getNamedItem("cIndex").getNodeValue() + "-" + attributeNamedNodeMap.getNamedItem("id").getNodeValue());
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "relatedVector = " + relatedVector);
		
		StringBuffer returnStringBuffer = new StringBuffer();
		returnStringBuffer.append("{");
		returnStringBuffer.append("\"list\": {");
		returnStringBuffer.append("\"object\": [");
		
		// The flag starts false and turns true after the first object is written, so a comma comes
		// before every later object.
		boolean isFirst = false;
		for (int i = 0; i < relatedVector.size(); i++) {
			String strCombo = (String) relatedVector.get(i);
			if (!linkedItemVector.contains(strCombo)) {
				// The key is split back on "-" into its two parts, which are then written as JSON
				// string values.
				String [] comboArray = strCombo.split("-");
				if (isFirst)	{
					returnStringBuffer.append(",");
				} else {
					isFirst = true;
				}
				returnStringBuffer.append("{");
				returnStringBuffer.append("\"cIndex\": \"" + comboArray[0] + "\",");
				returnStringBuffer.append("\"id\": \"" + comboArray[1] + "\"");
				returnStringBuffer.append("}");
			}
		}
		returnStringBuffer.append("]");
		returnStringBuffer.append("}");
		returnStringBuffer.append("}");
		return returnStringBuffer.toString();
	}
	
	
	public static String getSutsRequirements(HttpSession session, String sutIds) {
		Vector v = CConversionUtils.delimitedStringToStringVector(sutIds, ",");
		
		String responseString;
		if ((responseString = ApiResponses.checkIntegerList("sutIds", v			)) != null) return responseString;
		
		if ((responseString =	ApiResponses.checkRight(session, 306)) != null) return responseString;
		// Same list check as getSutsByIds, with right 306; returns the linked specifications of
		// all the given SUTs.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedSpecifications(v));
	}
	
	
	public static String getSutsCoverage(HttpSession session, String sutIds) {
		Vector v = CConversionUtils.delimitedStringToStringVector(sutIds, ",");
		
		String responseString;
		if ((responseString = ApiResponses.checkIntegerList("sutIds", v			)) != null) return responseString;
		
		if ((responseString =	ApiResponses.checkRight(session, 307)) != null) return responseString;
		// Uses right 307, and the linked-tests query is filtered by the session's timetag.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedTests(v, "" + String.valueOf(session.getAttribute("timetag_id"))));
	}

	/**
	 * From here to getSutCoverageDetails each getter has one shape: id check, one engine query,
	 * XML to JSON. None of them checks a right.
	 */
	public static String getSutTimetags(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTimetags(sutId));
	}
	
	public static String getSutVersions(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getVersions(sutId));
	}
	
	public static String getSutLinks(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinks(sutId));
	}
	
	public static String getSutAudit(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAudit(sutId));
	}
	
	public static String getSutRevisions(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRevisions(sutId));
	}
	
	public static String getSutFolders(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getFolders(sutId));
	}
	
	public static String getSutConnectors(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getConnectors(sutId));
	}
	
	public static String getSutTags(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTags(sutId));
	}
	
	public static String getSutAttributes(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAttributes(sutId));
	}
	
	public static String getSutTableInfo(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		// The table and column names are fixed; only the SUT id changes.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTableInfo("table_sut", "sut", sutId));
	}
	
	public static String getSutRequirementRefs(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementRefs(sutId));
	}
	
	public static String getSutCoverageDetails(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getCoverageDetails(sutId));
	}
	
	public static String getSutLatestRevision(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		
		// Passes "11" together with the SUT id to the latest-revision query.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLatestRevision("11", sutId, (CLocalization) session.getAttribute("localization")));
	}
	
	/**
	 * Creates a SUT in a folder from a JSON body and runs four steps in order: the item, its first
	 * content version, the timetag link, and a change record, followed by the custom fields. A
	 * failing step returns an error at once and the later steps do not run.
	 */
	public static String createSut(HttpSession session, HttpServletRequest request, String parentFolderId) {
		String responseString;
		
		if ((responseString = ApiResponses.checkIdParameter("parentFolderId"	, parentFolderId	)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 302)) != null) return responseString;
		
		String responseJsonString = ApiResponses.readBody(request);
		
		// A date of at least ten characters keeps its first ten and gets a time appended, the
		// start at 00:00:01 and the stop at 23:59:59; shorter or null values pass through
		// unchanged.
		String strStartDate = ApiResponses.getFieldValue(responseJsonString, 7);
		if (strStartDate != null && strStartDate.length() >= 10) strStartDate = strStartDate.substring(0,10) + " 00:00:01";
		
		String strStopDate	= ApiResponses.getFieldValue(responseJsonString, 8);
		if (strStopDate != null && strStopDate.length() >= 10) strStopDate = strStopDate.substring(0,10) + " 23:59:59";
		
		// Body fields are read by position: 0 name, 1 version, 2 description, 5 and 6 the notebook
		// and files text.
		String strName			= ApiResponses.getFieldValue(responseJsonString, 0);
		String strVersion	= ApiResponses.getFieldValue(responseJsonString, 1);
		String strDescription	= ApiResponses.getFieldValue(responseJsonString, 2);
		
		String strNotebook	= ApiResponses.getFieldValue(responseJsonString, 5);
		String strFiles	= ApiResponses.getFieldValue(responseJsonString, 6);
		
		StringBuffer createSutResponseStringBuffer = new StringBuffer();
		
		// A result of zero or less means the item was not created; that value is passed on as the
		// error code.
		int sutId = ServiceLocator.getAttachmentManager().insertSut("" + parentFolderId, strName);
  	if (sutId <= 0) {
  		createSutResponseStringBuffer.append("Couldn't create the sut");
  		return ApiResponses.errorWithCode(sutId, createSutResponseStringBuffer.toString());
  	}
  	// The last two arguments fill the slots where updateSut passes the version number and the
  	// coverage, so a new SUT starts at version "1" with coverage "0".
  	int sutNodeId = ServiceLocator.getAttachmentManager().insertSutContent("" + sutId, strVersion, strStartDate, strStopDate, strDescription, strNotebook, strFiles, "1", "0");
  	if (sutNodeId <= 0) {
  		createSutResponseStringBuffer.append("Couldn't create the sut content");
  		return ApiResponses.errorWithCode(sutId, createSutResponseStringBuffer.toString());
  	}
  	// The new content row, not the item id, is linked with "10"; a result of zero or less stops
  	// creation with an error.
  	if (ServiceLocator.getAttachmentManager().linkSut("" + sutNodeId, "10") <= 0) {
  		createSutResponseStringBuffer.append("Couldn't associate timetag");
  		return ApiResponses.errorWithCode(sutId, createSutResponseStringBuffer.toString());
  	}
  	Calendar calendar = CCalendarUtils.getTimezonedInstance();
  		// The change record is stamped with the server's timezoned now and the session user, and
  		// its text is the item description followed by the name.
  		ServiceLocator.getAttachmentManager().insertChange("11", "" + sutId, CCalendarUtils.calendarToString(calendar), "" + String.valueOf(session.getAttribute("user_id")), "1",
  				ExportScope.describeItem((short) 11, sutId) + " " + strName);
  	
  	String responseString2;
  	// Custom fields attach to the content row; a non-null answer is an error response and is
  	// returned in place of the success JSON.
  	if ((responseString2 = ConnectionRecovery.insertCustomFieldsFromXml(responseJsonString, "" + sutNodeId, false)) != null) return responseString2;
  	
  	return "{\"result\":\"success\",\"id\":" + sutId +",\"parentFolderId\":" + parentFolderId +"}";
	}
	
	/**
	 * Saves an edited SUT from a JSON body. It loads the current item, parses old and new fields
	 * and every custom field type, forces the coverage to fit the linked-requirement count, and
	 * stores a new version only when something differs. The response reports the last step's
	 * result and any coverage warning.
	 */
	public static String updateSut(HttpSession session, HttpServletRequest request) {
		String responseString;
		if ((responseString =	ApiResponses.checkRight(session, 304)) != null) return responseString;
		
  	CLocalization localization = (CLocalization) session.getAttribute("localization");
		
		int result = -1;
		String warningTitle = "";
		String warningContent = "";
		
		String responseJsonString = ApiResponses.readBody(request);
		
		// Field 0 carries the id and field 3 the coverage; a negative value from either stops the
		// update before anything is read or written.
		int sutId = ApiResponses.getIntFieldValue(responseJsonString, 0);
		if (sutId < 0) return ApiResponses.error("Couldn't retrieve sut id");
		
		// coverage
		int newCoverage = ApiResponses.getIntFieldValue(responseJsonString, 3);
  	if (newCoverage < 0) return ApiResponses.error("Couldn't retrieve sut coverage");
  	
  		
		// The current state is read through getSutItem, which returns JSON. "0" is passed as the
		// frozen flag, so the right-check-free read path is reused.
		String oldSutXmlString = getSutItem(session, "" + sutId, "0");
		
		
		// Each parser returns null on a malformed input, and every null ends the update with its
		// own error before any write happens.
		Hashtable oldEditableNamesAndValues = ApiResponses.parseNamesAndValues(oldSutXmlString);
		if (oldEditableNamesAndValues == null)
			return ApiResponses.error("Wrong format in old names and values");
	  	Hashtable oldCustomFieldsNamesAndValues = ApiResponses.getCustomFields(oldSutXmlString);
	  	if (oldCustomFieldsNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields names and values");
	  	Hashtable oldCustomFieldsIntegerNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "integer");
	  	if (oldCustomFieldsIntegerNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields integer names and values");
	  	Hashtable oldCustomFieldsStringNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "string");
	  	if (oldCustomFieldsStringNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields string names and values");
	  	Hashtable oldCustomFieldsBooleanNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "boolean");
	  	if (oldCustomFieldsBooleanNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields boolean names and values");
	  	Hashtable oldCustomFieldsHtmlNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "html");
	  	if (oldCustomFieldsHtmlNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields html names and values");
	  	
	  	Hashtable oldCustomFieldsStringChoiceNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "string_choice");
	  	if (oldCustomFieldsStringChoiceNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields string_choice names and values");
	  	Hashtable oldCustomFieldsUserNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "user");
	  	if (oldCustomFieldsUserNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields user names and values");
	  	Hashtable oldCustomFieldsUsergroupNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "usergroup");
	  	if (oldCustomFieldsUsergroupNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields usergroup names and values");
	  	Hashtable oldCustomFieldsDateNamesAndValues = ApiResponses.getCustomFieldsOfType(oldSutXmlString, "date");
	  	if (oldCustomFieldsDateNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in old custom fields date names and values");
	  	// These lines print to standard output directly, so they appear whatever
	  	// AppContext.logLevel is set to.
	  	System.out.println("- - - oldCustomFieldsIntegerNamesAndValues      = " + oldCustomFieldsIntegerNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsStringNamesAndValues       = " + oldCustomFieldsStringNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsBooleanNamesAndValues      = " + oldCustomFieldsBooleanNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsHtmlNamesAndValues         = " + oldCustomFieldsHtmlNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsStringChoiceNamesAndValues = " + oldCustomFieldsStringChoiceNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsUserNamesAndValues         = " + oldCustomFieldsUserNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsUsergroupNamesAndValues    = " + oldCustomFieldsUsergroupNamesAndValues);
	  	System.out.println("- - - oldCustomFieldsDateNamesAndValues         = " + oldCustomFieldsDateNamesAndValues);
		
		Hashtable newEditableNamesAndValues = ApiResponses.parseNamesAndValues(responseJsonString);
	  	if (newEditableNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new names and values");
	  	Hashtable newCustomFieldsNamesAndValues = ApiResponses.getCustomFields(responseJsonString);

		if (newCustomFieldsNamesAndValues == null)
	  		return ApiResponses.error("At least one of the custom fields has a type and a value which are incompatible");
	  	
		Hashtable newCustomFieldsIntegerNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "integer");
		if (newCustomFieldsIntegerNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields integer names and values");
	  	Hashtable newCustomFieldsStringNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "string");
		if (newCustomFieldsStringNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields string names and values");
	  	Hashtable newCustomFieldsBooleanNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "boolean");
		if (newCustomFieldsBooleanNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields boolean names and values");
	  	Hashtable newCustomFieldsHtmlNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "html");
		if (newCustomFieldsHtmlNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields html names and values");
	  	
	  	Hashtable newCustomFieldsStringChoiceNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "string_choice");
		if (newCustomFieldsStringChoiceNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields string_choice names and values");
	  	Hashtable newCustomFieldsUserNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "user");
		if (newCustomFieldsUserNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields user names and values");
	  	Hashtable newCustomFieldsUsergroupNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "usergroup");
		if (newCustomFieldsUsergroupNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields usergroup names and values");
	  	Hashtable newCustomFieldsDateNamesAndValues = ApiResponses.getCustomFieldsOfType(responseJsonString, "date");
		if (newCustomFieldsDateNamesAndValues == null)
	  		return ApiResponses.error("Wrong format in new custom fields date names and values"); 
	  	
	  	System.out.println("- - - newCustomFieldsIntegerNamesAndValues      = " + newCustomFieldsIntegerNamesAndValues);
	  	System.out.println("- - - newCustomFieldsStringNamesAndValues       = " + newCustomFieldsStringNamesAndValues);
	  	System.out.println("- - - newCustomFieldsBooleanNamesAndValues      = " + newCustomFieldsBooleanNamesAndValues);
	  	System.out.println("- - - newCustomFieldsHtmlNamesAndValues         = " + newCustomFieldsHtmlNamesAndValues);
	  	System.out.println("- - - newCustomFieldsStringChoiceNamesAndValues = " + newCustomFieldsStringChoiceNamesAndValues);
	  	System.out.println("- - - newCustomFieldsUserNamesAndValues         = " + newCustomFieldsUserNamesAndValues);
	  	System.out.println("- - - newCustomFieldsUsergroupNamesAndValues    = " + newCustomFieldsUsergroupNamesAndValues);
	  	System.out.println("- - - newCustomFieldsDateNamesAndValues         = " + newCustomFieldsDateNamesAndValues);
	  	
		// the coverage must be null exactly when no requirement is linked: correct it otherwise
		String oldCoverageString = ServiceLocator.getSelectEngine().getLinkedRequirementCount("" + sutId);
		String oldField = localization.getTerm("label.Coverage_by_reqs");
  	boolean isZeroCoverageAutocorrected = false;
	  	if (oldCoverageString.equals("0") && newCoverage > 0) {
	  		warningTitle = localization.getTerm("warning.content.Coverage_can_only_be_null");
	  		warningContent = localization.getTerm("warning.resolution.Coverage_set_to_0");
	  		newEditableNamesAndValues.put(oldField, "0");
	  		newCoverage = 0;
	  		isZeroCoverageAutocorrected = true;
	  	}
	  	if (!oldCoverageString.equals("0") && newCoverage == 0) {
	  		warningTitle = localization.getTerm("warning.content.Coverage_cannot_be_null", oldCoverageString);
	  		warningContent = localization.getTerm("warning.resolution.Coverage_set_to_100");
	  		newEditableNamesAndValues.put(oldField, "100");
	  		newCoverage = 100;
	  		isZeroCoverageAutocorrected = true;
	  	}
	  	
		// Field 1 is compared between old and new content, and only a difference triggers
		// updateSutName, whose negative result ends the update.
		String oldDescription = ApiResponses.getFieldValue(oldSutXmlString, 1);
		String newDescription = ApiResponses.getFieldValue(responseJsonString, 1);
		String sutIdString = "" + sutId;
		if (!oldDescription.equals(newDescription)) {
	  	result = ServiceLocator.getThreadUtils().updateSutName(sutIdString, newDescription);
			
			if (result < 0) return ApiResponses.errorWithCode(result, "Couldn't rename the sut");
		}
  	
  	// storing a new version only if something changed
  	if (!ApiResponses.sameNamesAndValues(oldEditableNamesAndValues, newEditableNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsIntegerNamesAndValues, newCustomFieldsIntegerNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsStringNamesAndValues, newCustomFieldsStringNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsBooleanNamesAndValues, newCustomFieldsBooleanNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsHtmlNamesAndValues, newCustomFieldsHtmlNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsStringChoiceNamesAndValues, newCustomFieldsStringChoiceNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsUserNamesAndValues, newCustomFieldsUserNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsUsergroupNamesAndValues, newCustomFieldsUsergroupNamesAndValues) ||
  			!ApiResponses.equalCustomFields(oldCustomFieldsDateNamesAndValues, newCustomFieldsDateNamesAndValues)) {
	  	// The new version is the latest plus one; a missing or non-numeric latest version falls
	  	// back to 1, which makes the new version 2.
	  	int baseVersion;
	  	try { baseVersion = Integer.parseInt(ServiceLocator.getSelectEngine().getSutLatestVersion("" + sutId)); } 
	  	catch (NumberFormatException exception) { baseVersion = 1; }
	  	
	  	// Same date normalisation as in createSut, applied to fields 7 and 8 of the new body.
	  	String strStartDate = ApiResponses.getFieldValue(responseJsonString, 7);
	  	if (strStartDate != null && strStartDate.length() >= 10) strStartDate = strStartDate.substring(0,10) + " 00:00:01";
			String strStopDate	= ApiResponses.getFieldValue(responseJsonString, 8);
			if (strStopDate != null && strStopDate.length() >= 10) strStopDate = strStopDate.substring(0,10) + " 23:59:59";
			
			int specContentId = ServiceLocator.getAttachmentManager().insertSutContent(
					"" + sutId,
					ApiResponses.getFieldValue(responseJsonString, 2), 
					strStartDate, 
					strStopDate, 
					ApiResponses.getTextFieldValue(responseJsonString, 4), 
					ApiResponses.getTextFieldValue(responseJsonString, 5), 
					ApiResponses.getTextFieldValue(responseJsonString, 6), 
					"" + (baseVersion + 1), 
					"" + newCoverage);

			if (specContentId < 0) return ApiResponses.errorWithCode(result, "Couldn't add a new version on the sut");
			
			// The timetag is moved onto the new content row, so reads of the current version
			// return it; a result of zero or less aborts with an error.
			if (ServiceLocator.getAttachmentManager().moveSutTimetag("" + sutId, "" + specContentId) <= 0) return ApiResponses.errorWithCode(result, "Couldn't associate LATEST");
			
			String responseString2;
			if ((responseString2 = ConnectionRecovery.insertCustomFieldsFromXml(responseJsonString, "" + specContentId, false)) != null) return responseString2;
			
			// Field history compares the old and new editable maps and records each difference
			// against the session user.
			result = ConnectionRecovery.recordFieldChanges(
					oldEditableNamesAndValues, newEditableNamesAndValues,
					CCalendarUtils.getTimezonedInstance(),
					"11", "" + sutId, "" + String.valueOf(session.getAttribute("user_id")), (CLocalization) session.getAttribute("localization"));
	  	
			if (result < 0) return ApiResponses.errorWithCode(result, "Couldn't insert changes on the sut");
			
			// inserting the custom fields history
			result = ConnectionRecovery.recordKeyChanges(
					oldCustomFieldsNamesAndValues, newCustomFieldsNamesAndValues,
					CCalendarUtils.getTimezonedInstance(),
					"11", "" + sutId, "" + String.valueOf(session.getAttribute("user_id")));
			if (result < 0) return ApiResponses.errorWithCode(result, "Couldn't insert changes on the sut");
  	}

	  	// The message joins the correction note with the last result value. An unchanged SUT with
	  	// no rename gives ": -1"; a corrected coverage gives "coverage corrected automatically: "
	  	// followed by that value.
	  	return "{\"result\":\"success\",\"message\":\"" +
		  	(isZeroCoverageAutocorrected ? CTextUtils.escapeJsonValue("coverage corrected automatically") : "") + ": " +
		  	result +
		  	"\",\"coverage\":" + newCoverage + ",\"title\":\"" + CTextUtils.escapeJsonValue(warningTitle) + "\",\"content\":\"" + CTextUtils.escapeJsonValue(warningContent) + "\"}";
	}
	
	/**
	 * Replaces the SUT's requirement links on every connector from the request body, then
	 * recomputes its coverage status from the new linked count. Any connector returning a negative
	 * count marks the response "failure", but the remaining connectors still run.
	 */
	public static String recalculateCoverage(HttpSession session, HttpServletRequest request, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 305)) != null) return responseString;

  	CLocalization localization = (CLocalization) session.getAttribute("localization");
		
		String responseJsonString = ApiResponses.readBody(request);
		
		boolean hasFailed = false;
		for (int connectorIndex=0; connectorIndex < AppContext.requirementPropsAlt.nbConnectors; connectorIndex++) {
			int result = updateSutConnector(session, responseJsonString, sutId, (short) connectorIndex, localization);
			if (result < 0) hasFailed = true;
  	}
		
		String nbOfLinkedRequirements = ServiceLocator.getSelectEngine().getLinkedRequirementCount(sutId);
		
		// The linked count string must be numeric here; a count above 0 tells updateStatus the SUT
		// has requirements, and the returned short becomes the reported coverage.
		short newCoverage = ItemStatusUpdater.updateStatus(Integer.parseInt(sutId), Integer.parseInt(nbOfLinkedRequirements) > 0, localization, "" + String.valueOf(session.getAttribute("timetag_id")));
  	
		String sutArray = "{\"result\":\"" + (!hasFailed ? "success" : "failure") + "\",\"coverage\":" + newCoverage  + ",\"nbR\":" + nbOfLinkedRequirements + "}";
		
		return sutArray;
	}
	
	/**
	 * Replaces the SUT's links for one connector and returns how many were inserted, 0 when the
	 * new list is empty. The added and removed lists are worked out before the delete so the
	 * history can still show the difference.
	 */
	public static int updateSutConnector(HttpSession session, String responseJsonString, String strSutId, short connectorIndex, CLocalization localization) {
  	Vector oldTargetIdVector 	= AdminApiHandler.getOldTargets2(session, (short) 11, (short) 4, strSutId, connectorIndex);
  	Vector newTargetIdVector 	= AdminApiHandler.getNewTargets2(responseJsonString, connectorIndex);
  	Vector addedTargetIdVector	= AdminApiHandler.getAddedTargets2(oldTargetIdVector, newTargetIdVector);
  	Vector removedTargetIdVector= AdminApiHandler.getRemovedTargets2(oldTargetIdVector, newTargetIdVector);
  	
  	// Every existing link for this connector is deleted and then the new set is inserted, so the
  	// final state equals the body's list whatever was there before.
  	ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index", "" + connectorIndex, "table_sut_req", "sut_id", strSutId);
		int nbInserted = (newTargetIdVector.size() > 0) ?
				ServiceLocator.getAttachmentManager().linkRequirementsToSut(connectorIndex, newTargetIdVector, strSutId) : 0;
		
		// Change records cover the full new list plus the added and removed ones; they are written
		// after the links, whatever the insert returned.
		AdminApiHandler.insertAllChanges2(session, localization, (short) 11, strSutId, (short) 4,
			newTargetIdVector, addedTargetIdVector, removedTargetIdVector, (short) -1, connectorIndex);
  		
		return nbInserted;
	}
	
	/**
	 * Sets one custom field value on the SUT's custom-field source. All four parameters and right
	 * 304 are checked first, and the store call's result is returned through ApiResponses.result.
	 */
	public static String setCustomFieldValue(HttpSession session, String sutId, String customFieldType, String customFieldId, String customFieldValue) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkCustomFieldType("customFieldType", customFieldType		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkIdParameter("customFieldId", customFieldId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkNotEmpty("customFieldValue", customFieldValue		)) != null) return responseString;
		
		if ((responseString =	ApiResponses.checkRight(session, 304)) != null) return responseString;
		
		// The source string identifies where the SUT's custom values are stored; it is looked up
		// fresh on every call.
		String sourceString = ServiceLocator.getSelectEngine().getCustomFieldSource(sutId);
		
		boolean isUpdate = false;
		
		int result	= (customFieldType.equals("user") || customFieldType.equals("usergroup")) ?
			ServiceLocator.getAttachmentManager().insertCustomFieldValue(						customFieldType	, Integer.parseInt(customFieldId), sourceString, customFieldValue, isUpdate) :
				ServiceLocator.getAttachmentManager().insertCustomFieldValue(						customFieldType	, Integer.parseInt(customFieldId), sourceString, customFieldValue, isUpdate);
		
  	return ApiResponses.result(result);
	}
	
	/**
	 * Copies each listed SUT under the name at the same position into the given folder and returns
	 * the list of new ids. checkIdsAndNames validates the two lists together before the copies
	 * start.
	 */
	public static String copySuts(HttpSession session, String arg_ids, String arg_names, String parentFolderId) {
		Vector ids = CConversionUtils.delimitedStringToStringVector(arg_ids, ",");
		// The extra true argument is passed only when splitting the names.
		Vector names = CConversionUtils.delimitedStringToStringVector(arg_names, ",", true);
		
		String responseString;
		if ((responseString = ApiResponses.checkIdsAndNames("sut", ids, names)) != null) return responseString;
		if ((responseString =	ApiResponses.checkIdParameter("parentFolderId"	, parentFolderId	)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 302)) != null) return responseString;
		
		Vector idVector = new Vector();
		for (int idIndex=0; idIndex < ids.size(); idIndex++) {
			int sourceId = Integer.parseInt((String) ids.get(idIndex));
			String name = (String) names.get(idIndex);
			
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "copying SUT " + sourceId + " " + name + "...");
			int copiedId = ItemCopier.copySut(session, (short) 11, sourceId, name,
					(short) 3, Integer.parseInt(parentFolderId),
					true, true);
			
			// The first copy that returns zero or less ends the call with that code; copies made
			// earlier in the loop are not undone here.
			if (copiedId <= 0) return ApiResponses.result(copiedId);
			
			idVector.add(Integer.valueOf(copiedId));
		}
		return ApiResponses.formatIdList(idVector);
	}
	
	/**
	 * Moves each listed SUT into the destination folder, logging one change per move. It stops at
	 * the first negative result, and on success returns the last move's result.
	 */
	public static String moveSuts(HttpSession session, String sutId, String destParentFolderId) {
		Vector ids = CConversionUtils.delimitedStringToStringVector(sutId, ",");
		
		String responseString;
		if ((responseString = ApiResponses.checkIntegerList("sutId", ids		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkIdParameter("destParentFolderId"	, destParentFolderId	)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 302)) != null) return responseString;
		
		int result = -1;
		for (int idIndex=0; idIndex < ids.size(); idIndex++) {
			int id = Integer.parseInt((String) ids.get(idIndex));
			result = ServiceLocator.getThreadUtils().moveSutToFolder("" + id, destParentFolderId);
			if (result < 0) {
				return ApiResponses.result(result);
			}
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
  				// Each move is logged with the destination folder's description, stamped with a
  				// new timezoned now per item.
  				ServiceLocator.getAttachmentManager().insertChange("11", "" + id, CCalendarUtils.calendarToString(calendar), "" + String.valueOf(session.getAttribute("user_id")), "90",
  						ExportScope.describeItem((short) 3, destParentFolderId));
		}
		
		return ApiResponses.result(result);
	}
	
	public static String deleteSut(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 303)) != null) return responseString;
		
		// Deleting only sets the freeze status to "1"; restoreSut sets it back to "0", so the row
		// itself stays in the table.
		int result = ServiceLocator.getThreadUtils().updateFreezeStatus("table_sut", "sut_id", sutId, "1");
		
		// The change is logged only when the status update reports a positive count, so a call for
		// an unknown id writes no history.
		if (result > 0) {
  		Calendar calendar = CCalendarUtils.getTimezonedInstance();
  			ServiceLocator.getAttachmentManager().insertChange("11", sutId, CCalendarUtils.calendarToString(calendar), "" + String.valueOf(session.getAttribute("user_id")), "94", "");
  	}
  	return ApiResponses.result(result);
	}
	
	public static String restoreSut(HttpSession session, String sutId) {
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 309)) != null) return responseString;
		
		
		// Restores with freeze status "0" under right 309, logging change "95" only on a positive
		// update count.
		int result = ServiceLocator.getThreadUtils().updateFreezeStatus("table_sut", "sut_id", sutId, "0");
		
		if (result > 0) {
  		Calendar calendar = CCalendarUtils.getTimezonedInstance();
  			ServiceLocator.getAttachmentManager().insertChange("11", sutId, CCalendarUtils.calendarToString(calendar), "" + String.valueOf(session.getAttribute("user_id")), "95", "");
  	}
  	return ApiResponses.result(result);
	}
	
	/**
	 * Updates a SUT property through AdminApiHandler when the "ZENRANO_REG" plugin is enabled. The
	 * plugin check comes before the parameter checks, so without it every call is forbidden.
	 */
	public static String setSutProperty(HttpSession session, String sutId, String fieldName, String fieldValue) {
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		if (AppContext.enabledPlugins.get("ZENRANO_REG") == null) {
			return ApiResponses.forbidden(localization.getTerm("error.title.Operation_forbidden_by_current_license"));
		}
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 312)) != null) return responseString;
		
		String result = AdminApiHandler.updateNodeProperties(session, (short) 11, sutId, fieldName, fieldValue);
		// Only a successful property update leads to freeze status "2" and a change record
		// carrying the new value; the property result is returned whatever happens to the freeze
		// status.
		if (ApiResponses.isSuccess(result) && ServiceLocator.getThreadUtils().updateFreezeStatus("table_sut", "sut_id", sutId, "2") > 0) {
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("11", sutId, CCalendarUtils.calendarToString(calendar), "" + String.valueOf(session.getAttribute("user_id")), "96", fieldValue);
		}
		return result;
	}
	
	public static String getSutProperties(HttpSession session, String sutId) {
		CLocalization localization = (CLocalization) session.getAttribute("localization");
		// The same plugin gate and right 312 as setSutProperty; the answer is formatted by
		// AdminApiHandler for item type 11.
		if (AppContext.enabledPlugins.get("ZENRANO_REG") == null) {
			return ApiResponses.forbidden(localization.getTerm("error.title.Operation_forbidden_by_current_license"));
		}
		String responseString;
		
		if ((responseString =	ApiResponses.checkIdParameter("sutId"	, sutId		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 312)) != null) return responseString;
		
		return AdminApiHandler.formatOperationResult(session, (short) 11, sutId);
	}
	
	public static String removeSuts(HttpSession session, String sutIds) {
		// The two-argument form always passes true, so API callers get the move out of the tree.
		return removeSuts(session, sutIds, true); // by default, the sut is removed from the tree
	}
	
	/**
	 * Unlinks the SUTs from their requirements, disarms their sessions and, if asked, moves them out of the tree.
	 */
	public static String removeSuts(HttpSession session, String sutIds, boolean removedFromTree) {
		Vector ids = CConversionUtils.delimitedStringToStringVector(sutIds, ",");
		String responseString;
		if ((responseString = ApiResponses.checkIntegerList("sutIds", ids		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 331)) != null) return responseString;
	  CLocalization localization = (CLocalization) session.getAttribute("localization");
    // One timestamp is taken before the loop, so every change logged in this call carries the same
    // time.
    Calendar timetag = CCalendarUtils.getTimezonedInstance();
    int result = 0;
		for (int index=0; index < ids.size(); index++) {
			int id = Integer.parseInt((String) ids.get(index));
			
			// removing the links to the requirements on every connector
			for (int connectorIndex = 0; connectorIndex < AppContext.requirementPropsAlt.nbConnectors; connectorIndex++) {
				// For each connector, links are deleted, the status is set as having no
				// requirements, and a "None" change is logged. With two connectors, each SUT gets
				// two such records.
				ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index", "" + connectorIndex, "table_sut_req", "sut_id", "" + id);
				ItemStatusUpdater.updateStatus(id, false, localization, "" + String.valueOf(session.getAttribute("timetag_id")));
	  		ServiceLocator.getAttachmentManager().insertChange("11", "" + id, CCalendarUtils.calendarToString(timetag), "" + String.valueOf(session.getAttribute("user_id")), "30",
	  				localization.getTerm("element.Connector") + "#" + connectorIndex + ": " + localization.getTerm("label.None"));
			}
	  		
	  		// Every session run on this SUT has its status set to 1; a change record from state 5
	  		// to state 1 is written only when the call returns 0 or more.
	  		Vector threadIds = ServiceLocator.getSelectEngine().getSessionIds("" + id);
	  		for (Iterator iterator2 = threadIds.iterator(); iterator2.hasNext();) {
        	int threadId = (Integer) iterator2.next();
          CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "disarming session [CS_" + threadId + "] as its SUT [SUT_" + id + "] is being deleted");
          int n = ServiceLocator.getThreadUtils().setCampaignSessionStatus(threadId, (short) 1);
          if (n >= 0) {
           	ServiceLocator.getAttachmentManager().insertChange(	"9",
               							"" + threadId,
               							CCalendarUtils.calendarToString(timetag),
    	          				"" + String.valueOf(session.getAttribute("user_id")),
                      "83",
                      CThreadUtils.stateToString((short) 5)
                      	+ " --> " + CThreadUtils.stateToString((short) 1)
                      		+ " (" + ExportScope.describeItem((short) 11, id) + " deleted)");
          }
        }
	  		
	  		// Only when removedFromTree is set is the SUT moved to the AppContext.intSettingB
	  		// folder; a negative move result stops the loop, and the SUTs already handled keep
	  		// their changes.
	  		if (removedFromTree) {
	  			result = ServiceLocator.getThreadUtils().moveSutToFolder("" + id, "" + AppContext.intSettingB);
	  			if (result < 0) return ApiResponses.result(result);
	  		}
	  		// This final change is written for every SUT processed, whether or not it was moved.
	  		ServiceLocator.getAttachmentManager().insertChange("11", "" + id, CCalendarUtils.calendarToString(timetag), "" + String.valueOf(session.getAttribute("user_id")), "110",
	  	  				"");
	  	}
	  	
	  	// When nothing is moved, result stays 0, so the call reports the initial value rather than
	  	// any per-SUT outcome.
	  	return ApiResponses.result(result);
	}

	/**
	 * Completely removes the SUTs from the database.
	 */
	public static String purgeSuts(HttpSession session, String sutIds) {
		// Deletes all listed SUTs in one query, under the same right 331 as removeSuts, unlike the
		// freeze-status delete in deleteSut.
		Vector selectedSutIds = CConversionUtils.delimitedStringToStringVector(sutIds, ",");
		String responseString;

		if ((responseString = ApiResponses.checkIntegerList("sutIds", selectedSutIds		)) != null) return responseString;
		if ((responseString =	ApiResponses.checkRight(session, 331)) != null) return responseString;
	  CLocalization localization = (CLocalization) session.getAttribute("localization");
	  int result = ServiceLocator.getSqlDeleteQueries().deleteSuts(selectedSutIds);
		
	  // History is written for all ids in one call, with an empty info vector, only when the
	  // delete returns 0 or more.
	  if (result >= 0) {
  		Calendar timetag = CCalendarUtils.getTimezonedInstance();
  				ServiceLocator.getAttachmentManager().insertChangesWithInfos("11",
	  				selectedSutIds,
	  				new Vector(),
	  				CCalendarUtils.calendarToString(timetag), "" + String.valueOf(session.getAttribute("user_id")), "110");
  	}
		
		return ApiResponses.result(result);
	}
}
