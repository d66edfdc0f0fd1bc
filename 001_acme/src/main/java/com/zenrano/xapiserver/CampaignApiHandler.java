package com.zenrano.xapiserver;
import acme.PresetValues;
import acme.ReportExportable;
import acme.GlobalSettings2;
import acme.ServiceRegistry;
import acme.XStudioUtilities;
import acme.ShortSamples;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Vector;
import javax.servlet.http.HttpSession;

public class CampaignApiHandler implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

	private static final Object lock = new Object();

	public static String getCampaignTree (HttpSession session, String keywords, String cached, String date) {
		long timeTag_start = CCalendarUtils.getCurrentTimeMillis();

		String strJSON = ApiResponses.checkFunctionAccess(session, 600);
		if (strJSON != null)
			return strJSON;

		// Checking prohibited keywords...
		strJSON = ApiResponses.checkProhibitedKeywords("treeFilter", keywords);
		if (strJSON != null)
			return strJSON;

		if (keywords == null)
			keywords = "";
		
		long timeTag_cache = 0;
		try {
			if (date != null)
				timeTag_cache = Long.parseLong(date);
		} catch (Exception e) {
			// not a number: handled as if the client had no cache
		}
		if (cached != null && cached.equalsIgnoreCase(Boolean.TRUE.toString())) {
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
					"Fetching the campaign tree from the server cache...");

			strJSON = AuthSessionUtils.getTreeCache2(session, keywords, "8"); 

			if (strJSON != null) {
				long timeTag_return = CCalendarUtils.getCurrentTimeMillis();
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
						"-------------------------------------------");
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
						"TIME TO RETURN STRAIGHT CAMPAIGN CACHE: " + CCalendarUtils.millisTimeToDurationString(timeTag_return - timeTag_start));
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
						"-------------------------------------------");
				return strJSON;
			}
		} else {
			if (cached != null && cached.equalsIgnoreCase("smart")) {
				// smart caching mode
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
						"Fetching the campaign tree from the smart cache...");
				
				// if the client has a cache, we check there are some changes on the server
				if (timeTag_cache > 0) {
					CTraceUtils.trace((short) 2, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
							"The client has a cache dated from " + CCalendarUtils.millisTimeToDateString(timeTag_cache));

					if (!isCacheStale(session, timeTag_cache))
						return ApiResponses.messageJson("Please use cache client side (no changes have been detected since the cache date you provided");
				} else
					CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
							"The client has no cache -> elligible to cache server-side");

				// we check there is a cache
				long time_tag2 = AuthSessionUtils.getTreeCacheTime2(session, keywords, "8"); 
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
						"- now (UTC)        = " + CCalendarUtils.getCurrentTimeUTC());

				// we check the cache is younger than the changes
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
						"- cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(time_tag2));
				if (time_tag2 > 0 && !isCacheStale(session, (long)time_tag2)) {
					// THE CACHE CAN BE USED -> IS IT IN DB? IN SESSION?
					if (strJSON == null)
						strJSON = AuthSessionUtils.getTreeCache2(session, keywords, "8"); 
					
					if (strJSON != null) {
						long timeTag_return = CCalendarUtils.getCurrentTimeMillis();
						CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
								"-------------------------------------------");
						CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
								"TIME TO RETURN SMART CAMPAIGN CACHE: " + CCalendarUtils.millisTimeToDurationString(timeTag_return - timeTag_start));
						CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
								"-------------------------------------------");

						// we update the cache time before passing the cache to the client
						long time_tag = CCalendarUtils.getCurrentTimeMillisUTC();
						if (AuthSessionUtils.updateTreeCacheTimeInMillis2(session, "8", time_tag))
							CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
									"Updated the cache time to " + CCalendarUtils.millisTimeToCalendar(time_tag));
						else
							CTraceUtils.trace((short) 1, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
									"Couldn't update the cache time!");
						
						return strJSON;
					}
				}
			}
		}

		// fetch data from scratch
		strJSON = ServiceRegistry.getNhService().fetchCampaignTree(session, keywords);

		// the data is fetched fresh and goes to the standard cache
		if (keywords == null || keywords.trim().length() == 0)
			AuthSessionUtils.insertTreeCache2(session, "8", CCalendarUtils.getCurrentTimeMillisUTC(), strJSON);

		long timeTag_return = CCalendarUtils.getCurrentTimeMillis();

		CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
				"-------------------------------------------");
		CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
				"TIME TO RETURN FRESH CAMPAIGN TREE: "
						+ CCalendarUtils.millisTimeToDurationString(timeTag_return - timeTag_start));
		CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "{SERVER        }  ",
				"-------------------------------------------");

		return strJSON;
	}
	
	private static boolean isCacheStale (HttpSession session, long time_tag2) {
		// we check the cache is younger than the changes
		Vector modules = new Vector();
		modules.add("8");
		modules.add("9");
		modules.add("25");
		modules.add("35");
		
		String strCache_latest_date_fr = CCalendarUtils.millisTimeToDateString(time_tag2);
		
		boolean changed = !ServiceRegistry.getSuService().countChangesSince(modules, strCache_latest_date_fr).equals("0");
		if (!changed) {
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					">>> no change detected on leaves");
			// we check there is no structural change either
			long lServerCacheTime = 0;
			try {
				lServerCacheTime = ((Long)CServer.treeChangeTimes.get((short) 8));
			} catch (Exception e) {
				// no structure change time recorded
			}
			if (time_tag2 < lServerCacheTime) {
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
						">>> change(s) detected on tree structure");
				changed = true;
			} else
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
						">>> no change detected on tree structure");
		} else
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					">>> change(s) detected on leaves");
		
		CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
				">>> Changes occurred since the cache was captured: " + changed);

		// we check the client rights were not modified already
		if (!changed) {
			Vector<Integer> team_ids = (Vector)session.getAttribute("filtered_team_ids");
			if (team_ids == null || team_ids.isEmpty())
				team_ids = (Vector)session.getAttribute("team_ids");
			int team_id = team_ids.get(0);

			long lTeamCacheTime = 0;
			try {
				lTeamCacheTime = ((Long)CServer.teamRightsChangeTimes.get(team_id));
			} catch (Exception e) {
				// no rights change time recorded for this team
			}
			if (lTeamCacheTime > 0 && time_tag2 < lTeamCacheTime) {
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
						">>> change(s) detected on access rights");
				changed = true;
			} else
				CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
						">>> no change detected on access rights");
		}
		
		if (changed) {
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					"Changes occurred since the cache was captured");
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
		} else {
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ", 
					"No change detected");
			CTraceUtils.trace((short) 3, GlobalSettings2.traceChannel, true, "[thread utils  ]  ",
					"-----------------------------------------------------------------------------");
		}

		return changed;
	}

	public static String getTreeJson (HttpSession session) {
    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getTreeXml((CLocalization)session.getAttribute("localization")));
	}

	public static String getExploratoryData (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService()
    			.getExploratorySessionXml(explo_session_id, localization, "" + session.getAttribute("timetag_id")));
	}

	public static String getExploratoryDataFiltered (HttpSession session, String explo_session_id, String filter) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratorySessionFilteredXml(explo_session_id, filter, localization));
	}

	public static String getExploratoryRows (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratoryRowsXml(explo_session_id));
	}

	public static String getExploratoryListOrEmpty (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

		int sut_id = ServiceRegistry.getSuService().getExploratorySutId(explo_session_id);
		if (!SutApiHandler.canAccessSut(sut_id))
			return CConversionUtils.xmlToJson("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>" + "</list>");
		
    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratoryListXml(explo_session_id));
	}

	public static String getExploratoryRecords (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratoryRecordsXml(session, explo_session_id));
	}

	public static String getTableExplJson (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getTableXml("table_expl", "expl", explo_session_id));
	}

	public static String getRecordsAt (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratoryInfoXml(explo_session_id));
	}

	public static String getAgData (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratoryItemsXml(explo_session_id));
	}

	public static String getExploratoryByType35(HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
    	return CConversionUtils.xmlToJson(ServiceRegistry.getSuService()
    			.getTypedExploratoryXml("35", explo_session_id, localization));
	}
	
	public static String getBnData (HttpSession session, String explo_session_id) {
		String strJSON = ApiResponses.checkIdParameter("exploratorySessionId", explo_session_id);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getExploratoryEntriesXml(explo_session_id));
	}

	public static String getFreezeStatus (HttpSession session, String campaign_id) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaign_id);
		if (strJSON != null)
			return strJSON;
		
		return ApiResponses.valueJson(ServiceRegistry.getSuService().getFreezeStatus(campaign_id), "freezeStatus");
	}
	
	public static String getAccessTreeJson (HttpSession session) {
		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getAccessTreeXml((CLocalization)session.getAttribute("localization")));
	}
	
	public static String getFrozenCampaign (HttpSession session, String campaign_id, String frozen) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaign_id);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkBooleanParameter("frozen", frozen);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().setCampaignFrozen(
				campaign_id, Boolean.parseBoolean(frozen), (CLocalization)session.getAttribute("localization")), GlobalSettings2.isNotDefaultThread());
	}

	public static String getCampaignWithLocalization (HttpSession session, String campaign_id) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaign_id);
		if (strJSON != null)
			return strJSON;

		return ServiceRegistry.getSuService().getCampaignWithLocalization(campaign_id, (CLocalization)session.getAttribute("localization"));
	}

	public static String getCampaignInfoJson (HttpSession session, String campaign_id) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaign_id);
		if (strJSON != null)
			return strJSON;

		return CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getCampaignInfoXml(campaign_id));
	}
	
	public static String getCampaignTreeFiltered (HttpSession session, String campaign_id, String filter) {
		String strJSON = ApiResponses.checkIdParameter("campaignId", campaign_id);
		if (strJSON != null)
			return strJSON;
		// Checking prohibited keywords...
		strJSON = ApiResponses.checkProhibitedKeywords("treeFilter", filter);
		if (strJSON != null)
			return strJSON;
		
		if (filter == null)
			filter = "";
		
    	return CConversionUtils.xmlToJson(ServiceRegistry.getCaServiceAlias().getCampaignTreeXml(campaign_id, filter));
	}
	
	public static String getScheduleTree (HttpSession session, String schedule_id, String filter) {
		String strJSON = ApiResponses.checkIdParameter("scheduleId", schedule_id);
		if (strJSON != null)
			return strJSON;
		// Checking prohibited keywords...
		strJSON = ApiResponses.checkProhibitedKeywords("treeFilter", filter);
		if (strJSON != null)
			return strJSON;
		
		if (filter == null)
			filter = "";
		
    	return CConversionUtils.xmlToJson(ServiceRegistry.getCaServiceAlias().getScheduleTreeXml(schedule_id, filter));
	}

	public static String getCampaignsForDates (HttpSession session, String campaign_ids, String start_date, String stop_date) {
		return getCampaignsForDatesByIds(session, campaign_ids, start_date, stop_date);
	}

	public static String getCampaignsForDatesQuery (HttpSession session, String hql_query, String start_date, String stop_date) {
		String campaign_ids = ServiceRegistry.getNhService().getIdsFromQuery(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsForDatesByIds(session, campaign_ids, start_date, stop_date);
	}

	public static String getCampaignsForDatesByIds (HttpSession session, String campaign_ids, String start_date, String stop_date) {
		if (campaign_ids == null || campaign_ids.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaign_ids, ",");

		String strJSON = ApiResponses.checkIdsParameter("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDateParameter("startDate", start_date);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDateParameter("stopDate", stop_date);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkFunctionAccess(session, 717);
		if (strJSON != null)
			return strJSON;

		// the period covers whole days
		Calendar calBegin = CCalendarUtils.stringToCalendar(start_date);
		calBegin.set(Calendar.HOUR_OF_DAY, 0);
		calBegin.set(Calendar.MINUTE, 0);
		calBegin.set(Calendar.SECOND, 0);
		calBegin.set(Calendar.MILLISECOND, 1);

		Calendar calStop = CCalendarUtils.stringToCalendar(stop_date);
		calStop.set(Calendar.HOUR_OF_DAY, 23);
		calStop.set(Calendar.MINUTE, 59);
		calStop.set(Calendar.SECOND, 59);
		calStop.set(Calendar.MILLISECOND, 999);
		
		return ServiceRegistry.getSuService().getCampaignsForDates(calBegin, calStop, vCampaignIds, -1);
	}

	public static String getCampaignsBetweenDates (HttpSession session, String campaign_ids, String start_date, String stop_date) {
		return getCampaignsBetweenByIds(session, campaign_ids, start_date, stop_date);
	}

	public static String getCampaignsBetweenDatesQuery (HttpSession session, String hql_query, String start_date, String stop_date) {
		String campaign_ids = ServiceRegistry.getNhService().getIdsFromQuery(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsBetweenByIds(session, campaign_ids, start_date, stop_date);
	}

	public static String getCampaignsBetweenByIds (HttpSession session, String campaign_ids, String start_date, String stop_date) {
		if (campaign_ids == null || campaign_ids.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaign_ids, ",");
		
		String strJSON = ApiResponses.checkIdsParameter("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDateParameter("startDate", start_date);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkDateParameter("stopDate", stop_date);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkFunctionAccess(session, 717);
		if (strJSON != null)
			return strJSON;

		// the period covers whole days
		Calendar calBegin = CCalendarUtils.stringToCalendar(start_date);
		calBegin.set(Calendar.HOUR_OF_DAY, 0);
		calBegin.set(Calendar.MINUTE, 0);
		calBegin.set(Calendar.SECOND, 0);
		calBegin.set(Calendar.MILLISECOND, 1);

		Calendar calStop = CCalendarUtils.stringToCalendar(stop_date);
		calStop.set(Calendar.HOUR_OF_DAY, 23);
		calStop.set(Calendar.MINUTE, 59);
		calStop.set(Calendar.SECOND, 59);
		calStop.set(Calendar.MILLISECOND, 999);
		
		return ServiceRegistry.getSuService().getCampaignsBetweenDates(calBegin, calStop, vCampaignIds, -1);
	}
	
	public static String getCampaignsByIds (HttpSession session, String campaign_ids) {
		return getCampaignsByIdsJson(session, campaign_ids);
	}

	public static String getCampaignsByIdsQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceRegistry.getNhService().getIdsFromQuery(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsByIdsJson(session, campaign_ids);
	}

	public static String getCampaignsByIdsJson (HttpSession session, String campaign_ids) {
		if (campaign_ids == null || campaign_ids.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaign_ids, ",");

		String strJSON = ApiResponses.checkIdsParameter("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkFunctionAccess(session, 714);
		if (strJSON != null)
			return strJSON;
		
		return  CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getCampaignInfosXml(vCampaignIds));
	}
	
	public static String getCampaignsSummary (HttpSession session, String campaign_ids) {
		return getCampaignsSummaryJson(session, campaign_ids);
	}

	public static String getCampaignsSummaryQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceRegistry.getNhService().getIdsFromQuery(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsSummaryJson(session, campaign_ids);
	}

	public static String getCampaignsSummaryJson (HttpSession session, String campaign_ids) {
		if (campaign_ids == null || campaign_ids.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaign_ids, ",");

		String strJSON = ApiResponses.checkIdsParameter("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkFunctionAccess(session, 715);
		if (strJSON != null)
			return strJSON;
		
		return  CConversionUtils.xmlToJson(ServiceRegistry.getSuService().getCampaignSummariesXml(vCampaignIds));
	}
	
	public static String getCampaignsDetail (HttpSession session, String campaign_ids) {
		return getCampaignsDetailJson(session, campaign_ids);
	}

	public static String getCampaignsDetailQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceRegistry.getNhService().getIdsFromQuery(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getCampaignsDetailJson(session, campaign_ids);
	}

	public static String getCampaignsDetailJson (HttpSession session, String campaign_ids) {
		if (campaign_ids == null || campaign_ids.trim().length() == 0) {
			CLocalization localization = (CLocalization)session.getAttribute("localization");
			return "{\"result\":\"failure\",\"message\":\""
					+ localization.getTerm("error.content._Missing_selection", "element.campaign")
					+ "<br/><br/>"
					+ localization.getTerm("error.resolution._Select_item", "element.some_campaigns", "element.campaigns")
					+ "\"}";
		}
		Vector<String> vCampaignIds = CConversionUtils.delimitedStringToStringVector(campaign_ids, ",");

		String strJSON = ApiResponses.checkIdsParameter("campaignIds", vCampaignIds);
		if (strJSON != null)
			return strJSON;
		strJSON = ApiResponses.checkFunctionAccess(session, 894);
		if (strJSON != null)
			return strJSON;
		
		LinkedHashMap hmCampaigns = XStudioUtilities.parseIdNameLinkedMap(ServiceRegistry.getSuService().getCampaignIdNames(vCampaignIds));

		return AdminApiHandler.buildResultsJson(AdminApiHandler.getCampaignSessionCondition(new Vector<String>(hmCampaigns.keySet())));
	}
	
	public static String getCampaignsExtra (HttpSession session, String campaign_ids) {
		return getPieChartData(session, campaign_ids);
	}

	public static String getCampaignsExtraQuery (HttpSession session, String hql_query) {
		String campaign_ids = ServiceRegistry.getNhService().getIdsFromQuery(hql_query);
		if (campaign_ids.trim().length() == 0)
			return "{\"dataProvider\": []}";
		else
			return getPieChartData(session, campaign_ids);
	}

}
