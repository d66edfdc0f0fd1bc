/*
 * Serves requirement operations to the HTTP layer as static methods that take the session and raw
 * string parameters and return JSON or XML text. Nearly every method follows the same sequence:
 * validate parameters and a numbered right with ApiResponses, return the first non-null message as
 * the response, parse an optional connector index that defaults to 0, then call an engine obtained
 * from ServiceLocator and turn its XML into JSON or build the JSON by hand. The tree fetch
 * combines a session-held tree cache with hasChangesSince, which asks each connector, the
 * structure-change map and the first team's access-rights map whether anything is newer than a
 * given time. Write operations create rows or new content versions, move the timetag to the newest
 * content and record change entries through insertChange. Some of them also notify
 * AppContext.trigger, whose failures are only logged. Scoring runs asynchronously as a registered
 * LongTask on the shared worker pool.
 */
package com.zenrano.xapiserver;

import acme.AppContext;
import acme.ExportScope;
import acme.NotificationHelper;
import acme.ItemCopier;
import acme.ItemStatusUpdater;
import acme.PrefixedIdList;
import acme.PresetValues;
import acme.QualityRatings;
import acme.ReportExportable;
import acme.RequirementEngine;
import acme.RequirementFormatter;
import acme.ServiceLocator;
import acme.ShortSamples;
import acme.SimilarItem;
import acme.SimilarObjectFinder;
import acme.ConnectionRecovery;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CExternalIssueDescriptor;
import com.zenrano.xcommon.type.descriptor.CRequirementCoverageDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * API operations on requirements.
 */
public class RequirementApi implements
		PresetValues, 
		ReportExportable, 
		ShortSamples, 
		IConstants, 
		IConstantsStyle, 
		IConstantsThread {

	/**
	 * Returns the requirement tree, from the server cache or the smart cache when possible.
	 * @param httpSession the httpSession
	 * @param treeFilter the tree filter
	 * @param justExpanded flag passed to the tree builder (also part of the cache key)
	 * @param cache "true" to use the server cache, "smart" to use the smart cache
	 * @param cacheTime with the smart cache, the time of the cache held by the client
	 * @return requirement tree
	 */					
	public static String getRequirementsTree2(
            HttpSession httpSession,
            String treeFilter, 
            String justExpanded, 
            String cache,
            String cacheTime) {

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "getRequirementsTree()");

		// The start time is taken before the right check so that the durations logged on every
		// return path cover the whole call, cache lookup included.
		long startApiCallTime = CCalendarUtils.getCurrentTimeMillis();
		// Right 400 guards the tree. A non-null message is already a complete error response and
		// is returned unchanged, the same convention every method below uses.
		String msg = ApiResponses.checkRight(httpSession, 400);
		if (msg != null) return msg;
		// The filter is validated as received. Only afterwards does a null filter become the empty
		// string, so the cache calls and the unfiltered test before the cache insert never see
		// null.
		if ((msg = ApiResponses.checkTreeFilter("treeFilter", treeFilter)) != null) return msg;
		if (treeFilter == null) treeFilter = "";
		// A missing or unparsable cacheTime leaves 0. In smart mode a value of 0 or less sends the
		// request down the server-side cache path, e.g. "abc" behaves exactly like no cacheTime at
		// all.
		long intCacheTime = 0;
		if(cacheTime != null)
			try {intCacheTime = Long.parseLong(cacheTime);} catch (Exception e) {}
		
		// Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or "1"
		// give false. The flag is passed to the tree builder and is also part of the cache key,
		// "4_true" or "4_false".
		boolean flagExpanded = false;
		if (justExpanded != null) {
			try {flagExpanded = Boolean.parseBoolean(justExpanded);} catch (Exception e) {}
		}
		
		String xmlDocument = null;
		// Mode "true" returns whatever tree the session cache holds for this filter and key,
		// without any freshness check. On a miss the code falls through to the fresh build at the
		// end of the method.
		if(cache != null && cache.equalsIgnoreCase("true")) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the requirement tree from the server cache...");
			xmlDocument = AuthSessionUtils.getTreeCache2(httpSession, treeFilter, "4_" + flagExpanded);
			if (xmlDocument != null) {
				long endApiCallTime = CCalendarUtils.getCurrentTimeMillis();
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN STRAIGHT REQUIREMENT CACHE: " + CCalendarUtils.millisTimeToDurationString(endApiCallTime-startApiCallTime));
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
				return xmlDocument;
			}
			
		} else if(cache != null && cache.equalsIgnoreCase("smart")) {
			// Smart mode decides whether the cache can live on the server or must stay with the
			// client, based on whether the user has a personal requirement engine in the session.
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the requirement tree from the smart cache...");

			//1. Check if a requirement engine specific to the current user is stored in the session
			boolean flagThirdParty = false;
			// Connectors of types 8, 10, 13 and 16 may have a per-user engine stored in the
			// session under "thirdparty.requirement.engine." followed by the connector index.
			// Finding one for any connector marks the request as third-party.
			for(int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
				// The loaded flag is tested inside the loop, so when connectors are not loaded no
				// connector is examined and flagThirdParty stays false.
				if(AppContext.connectorsLoaded) {
					switch(AppContext.requirementConnectorTypes[i]) {
					case 8:
					case 10:
					case 13:
					case 16:
						RequirementEngine requirementEngine = (RequirementEngine)httpSession.getAttribute("thirdparty.requirement.engine." + i);
						if(requirementEngine != null) {
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
							// This break only leaves the switch. The test after the switch is what
							// ends the for loop once an engine has been found.
							flagThirdParty = true;break;
						}																	
						break;
					}
				}
				if(flagThirdParty) break;
			}

			//2. No user specific engine or no cache time given -> the cache can be held server-side
			if(!flagThirdParty || intCacheTime <= 0) {
				// Reached when no per-user engine exists or the client sent no positive cache
				// time. Example: no engine and cacheTime 5000 still lands here, while an engine
				// plus cacheTime 0 lands here too.
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","The user is NOT using some user-preferences possibly impacting the content of the tree OR is just getting the requirements tree for the first time in this session -> elligible to cache server-side");
				//2.1. If the cache exists and nothing changed since it was captured -> serve cache
				
				long longCacheTimeMillis = AuthSessionUtils.getTreeCacheTime2(httpSession, treeFilter, "4_" +flagExpanded);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- now (UTC)        = "+CCalendarUtils.getCurrentTimeUTC());
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- cache time (UTC) = "+CCalendarUtils.millisTimeUTCToDateString(longCacheTimeMillis));
				// The cached tree is served only when it exists and no connector, structure or
				// access-rights change is newer than its time. A stale cache also falls through to
				// the fresh build, which stores a new copy.
				if (longCacheTimeMillis > 0 && !hasChangesSince(httpSession, longCacheTimeMillis)) {
					// YES: return cache!
					if (xmlDocument == null) xmlDocument = AuthSessionUtils.getTreeCache2(httpSession, treeFilter, "4_" + flagExpanded);
					if (xmlDocument != null) {
						long endApiCallTime = CCalendarUtils.getCurrentTimeMillis();
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN SMART REQUIREMENT CACHE: " + CCalendarUtils.millisTimeToDurationString(endApiCallTime-startApiCallTime));
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
						
						// Update the cache time
						long newcacheTimeMillis = CCalendarUtils.getCurrentTimeMillisUTC();
						if(AuthSessionUtils.updateTreeCacheTimeInMillis2(httpSession, "4_" + flagExpanded,newcacheTimeMillis)) {
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","Updated the cache time to " + CCalendarUtils.millisTimeToCalendar(newcacheTimeMillis));
						} else {
							CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ","Couldn't update the cache time!");
						}
						return xmlDocument;
					}
				}				
				
			} else {
				// With a per-user engine and a positive client cache time, the server keeps no
				// cache. The client's own cache time is compared with the connectors instead.
				CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ","The user is using some user-preferences possibly impacting the content of the tree or uses it's XStudio credentials to connect. The cache must be client side.");
				//2.2. Check that there hasn't been any change since intCacheTime:
				if(hasChangesSince(httpSession, intCacheTime)) {
					//2.2.1. Changes -> return up-to-date data
					xmlDocument = ServiceLocator.getSpecificationTreeBuilder().buildRequirementTree(httpSession, treeFilter, flagExpanded);
					long endApiCallTime = CCalendarUtils.getCurrentTimeMillis();
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN FRESH REQUIREMENT TREE: " + CCalendarUtils.millisTimeToDurationString(endApiCallTime-startApiCallTime));
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
					return xmlDocument;
				} else {
					//2.2.2. No change -> the client can use its cache
					return ApiResponses.info(
							"Please use cache client side (no changes have been detected since the cache date you provided");
				}
			}
		}
		
		// Reached when cache is null or another value, on a "true" miss, or when the smart
		// server-side cache is missing or stale.
		xmlDocument = ServiceLocator.getSpecificationTreeBuilder().buildRequirementTree(httpSession, treeFilter, flagExpanded);
		// Only an unfiltered tree is stored, keyed by "4_" plus the expanded flag together with
		// the current UTC time, so a filtered result never replaces the cached full tree.
		if ((treeFilter == null || treeFilter.trim().length() == 0))//Ensure that the tree we're getting is unfiltered
			AuthSessionUtils.insertTreeCache2(httpSession, "4_" + flagExpanded, CCalendarUtils.getCurrentTimeMillisUTC(), xmlDocument);
		
		long endApiCallTime = CCalendarUtils.getCurrentTimeMillis();
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "TIME TO RETURN FRESH REQUIREMENT TREE: " + CCalendarUtils.millisTimeToDurationString(endApiCallTime-startApiCallTime));
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
		return xmlDocument;
		
	}

	/**
	 * Lookup connectors to check if there's been some changes since the given time
	 * @param httpSession the session
	 * @param longCacheTimeMillis the cache time
	 * @return true if something changed
	 **/
	private static boolean hasChangesSince(HttpSession httpSession, long longCacheTimeMillis) {
		// Each iteration starts with hasChanges false, because the loop below breaks as soon as it
		// turns true. A connector type that matches no case therefore goes straight to the
		// access-rights check.
		boolean hasChanges = false;
		// Connectors are checked in index order, and the first one that reports a change ends the
		// scan.
		for(int connIndex = 0; connIndex< AppContext.requirementPropsAlt.nbConnectors; connIndex++) {
			short connectorType = RequirementFormatter.getConnectorType(connIndex);
			String conName = RequirementFormatter.getConnectorName(connIndex);

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","["+ httpSession.getId() +"] +------------------------------------------------+");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","["+ httpSession.getId() +"] | Requirement connector #" + connIndex + ": " + connectorType + "/"+conName);
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","["+ httpSession.getId() +"] +------------------------------------------------+");
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","checking if there have been some changes since " + CCalendarUtils.millisTimeUTCToDateString(longCacheTimeMillis) + " (UTC)...");
			// When connectors are not loaded, the connector-specific checks are skipped and only
			// the access-rights check runs.
			if(AppContext.connectorsLoaded) {
				switch(AppContext.requirementConnectorTypes[connIndex]) {
					// For types 1 and 2 the select engine counts changes recorded since the cache
					// time for the provider list holding "4". The cache time is formatted as a
					// date string for that query.
					case 1:
					case 2:
						Vector vProvider = new Vector();
						vProvider.add("4");
						String countValue = ServiceLocator.getSelectEngine().countChangesSince(vProvider,CCalendarUtils.millisTimeToDateString(longCacheTimeMillis));
						// The count comes back as text, and any value other than "0" means a
						// change, e.g. "3" gives true.
						hasChanges = !countValue.equals("0");
						if(!hasChanges) {
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> no change detected on leaves");
							long externalServerCacheTime=0;
							try {
								// The last tree-structure change time is kept in
								// CServer.treeStructureLastChanges under key 4. A missing entry,
								// or a value that is not a Long, is swallowed and leaves 0, which
								// is never later than a non-negative cache time.
								externalServerCacheTime = (Long) (CServer.treeStructureLastChanges.get((short) 4));
							} catch (Exception e) { }
							
							// Example: cache captured at 1000 ms and a structure change at 1500 ms
							// gives a change, while a structure change at 800 ms gives none.
							if(longCacheTimeMillis < externalServerCacheTime) {
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> change(s) detected on tree structure");
								hasChanges = true;
							} else {
								CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> no change detected on tree structure");
							}
						} else {
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> change(s) detected on leaves");
						}
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> Changes occurred since the cache was captured: " + hasChanges);
						break;
						
					case 8:
					case 10:
					case 13:
					case 16:
						// The user's own engine from the session takes precedence over the global
						// one returned by ServiceLocator.getReport for the same index. Whichever
						// is used, its hasAccess result for the cache time becomes the change
						// flag.
						RequirementEngine requirementEngine = (RequirementEngine)httpSession.getAttribute("thirdparty.requirement.engine." + connIndex);
						if(requirementEngine != null) {
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
							hasChanges = requirementEngine.hasAccess(httpSession, longCacheTimeMillis);
						} else {
							CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
							hasChanges = ServiceLocator.getReport(connIndex).hasAccess(httpSession, longCacheTimeMillis);
						}
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> Changes occurred since the cache was captured: " + hasChanges);
						break;
				}
			}
			
			//Lookup the access rights change time of the first team
			if(!hasChanges) {
				// Team ids come from "filtered_team_ids", falling back to "team_ids" when that
				// attribute is missing or empty. Only the first team of the chosen list is
				// checked, and its entry must be an Integer.
				Vector vtTeamIds = (Vector)httpSession.getAttribute("filtered_team_ids");
				if(vtTeamIds == null || vtTeamIds.isEmpty()) vtTeamIds = (Vector)httpSession.getAttribute("team_ids");
				int teamId = (Integer)vtTeamIds.get(0);
				long structureChangeAccessRights = 0;
				// A team with no entry in CServer.lastAccessRightsChanges, or a failed cast,
				// leaves 0, and 0 never counts as a change.
				try {structureChangeAccessRights = (Long)(CServer.lastAccessRightsChanges.get(teamId));}catch (Exception e) { }
				// Example: rights changed at 2000 ms with the cache from 1500 ms gives a change,
				// while a cache from 2500 ms gives none.
				if(structureChangeAccessRights>0 && longCacheTimeMillis<structureChangeAccessRights){
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> change(s) detected on access rights");
					hasChanges = true;
				} else {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",">>> no change detected on access rights");
				}
				
			}
			
			if(!hasChanges) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","-----------------------------------------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","No change detected");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","-----------------------------------------------------------------------------");
			}
			else 
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","-----------------------------------------------------------------------------");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","Changes occurred on " + conName + " since the cache was captured");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","So we don't need to continue checking the other connectors...");
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ","-----------------------------------------------------------------------------");
				// Stops at the first connector that reports a change, so later connectors are not
				// queried and the method returns true.
				break;
			}
		}
		return hasChanges;
	}

	/**
	 * Get the freeze status of a requirement
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the freeze status
	 */
	public static String getRequirementFreezeStatus(HttpSession httpSession, String requirementId) {
		String msg = null;
		// Only the id is validated before the select engine is asked. Its value is wrapped under
		// the key "freezeStatus".
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		return ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getRequirementFreezeStatus(requirementId), "freezeStatus");
	}

	/**********************
	 * TYPES / ATTRIBUTES *
	 **********************/

	/**
	 * List requirement types
	 * @param httpSession the httpSession
	 * @return requirement types (JSON)
	 */					
	public static String getRequirementTypes(HttpSession httpSession) {
		// The session's localization is handed to the engine so that type labels come back in the
		// user's language before the XML is turned into JSON.
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementTypes(l));		
	}
	
	/**
	 * List requirement attributes
	 * @param httpSession the httpSession
	 * @return the attributes of the requirements (JSON)
	 */					
	public static String getRequirementAttributes(HttpSession httpSession) {
		// Same pattern as the type list: localized XML from the select engine, converted to JSON.
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementAttributes(l));
	}

	/**
	 * Get the requirement form of a connector
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param typeFormId the type of the form
	 * @return the form (JSON)
	 */					
	public static String getRequirementForm(HttpSession httpSession, String connectorIndex, String typeFormId) {
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// An absent or blank connector index means connector 0. Only a non-blank value is
		// validated and parsed, and the same block recurs in most methods below.
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			String msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		
		// The engine receives the session, the connector index, the form type and the
		// localization. A null node produces a localized error instead of JSON.
		Node node = ServiceLocator.getSelectEngine().getRequirementForm(httpSession, conIndex, typeFormId, (CLocalization)httpSession.getAttribute("localization"));
		if(node == null) return ApiResponses.error(l.getTerm("error.content.Cannot_get_form_from_connector"));
		else return CConversionUtils.xmlToJson(node);		
	}
	
	
	/**
	 * Get requirement details
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementId the id of the requirement
	 * @param frozen the frozen flag
	 * @return the details (JSON) of the requirement
	 */					
	public static String getRequirementDetails(HttpSession httpSession, String connectorIndex, String requirementId, String frozen) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		// frozen must pass the boolean check and is later read with Boolean.parseBoolean. It only
		// affects connector type 1.
		if((msg = ApiResponses.checkBooleanParameter("frozen", frozen)) != null) return msg;
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
				
		Node req = null;
		// The connector type at the chosen index selects how details are fetched. Any type without
		// a case leaves req null and ends in the generic error response.
		switch(AppContext.requirementConnectorTypes[conIndex]) {
		    case 1:
		    	System.out.println("- - - - FETCHING REQUIREMENT DETAILS: "+requirementId + " timetag=" + httpSession.getAttribute("timetag_id"));//DEBUG
				// Type 1 returns a node directly, honoring the frozen flag.
				req = ServiceLocator.getSelectEngine().getRequirementDetails(requirementId, Boolean.parseBoolean(frozen), (CLocalization)httpSession.getAttribute("localization"));
				break;
		    case 2:
				// Type 2 returns XML text, so it is parsed and its first child is used as the
				// details node.
				Document objectDoc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getRequirementDetailsXml(requirementId, (CLocalization)httpSession.getAttribute("localization")));
				req = objectDoc.getFirstChild();
				break;
		        
		    case 8:
		    case 10:
		    case 13:
		    case 16:
				RequirementEngine reqEngine = null;
				// The per-user engine in the session wins over the global report engine for the
				// same connector index. Its query result is parsed and the first child is kept.
				if(httpSession != null) reqEngine = (RequirementEngine)httpSession.getAttribute("thirdparty.requirement.engine." + conIndex);
				Document objectDoc2 = CXmlDocumentFactory.createXMLDoc(reqEngine != null ? reqEngine.executeQuery(httpSession, requirementId)
						: ServiceLocator.getReport(conIndex).executeQuery(httpSession, requirementId));
				req = objectDoc2.getFirstChild();
				break;	 

		} 

		// Every successful case yields a node that is converted to JSON, and a null node yields
		// "error fetching data".
		if(req == null) return ApiResponses.error("error fetching data"); 
		else return CConversionUtils.xmlToJson(req);
	}

	
	
	/**
	 * Get the description of the requirement
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementId the id of the requirement
	 * @return the description of the requirement
	 */					
	public static  String getRequirementDescription(HttpSession httpSession, String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		
		String descr = "";	
		// Only connector type 1 provides a description. Every other type returns the empty string,
		// and the text is returned as is rather than as JSON.
		switch(AppContext.requirementConnectorTypes[conIndex]) {
			case 1:
				descr = ServiceLocator.getSelectEngine().getRequirementDescription(requirementId,(CLocalization)httpSession.getAttribute("localization"));
				break;
		}

		return descr;
	}


	/**
	 * Get a revision of the requirement
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @param revision the revision
	 * @return the revision (JSON) of the requirement
	 */					
	public static String getRequirementRevision(HttpSession httpSession, String requirementId, String revision) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		// Both the requirement id and the revision must pass the id check before the engine is
		// queried. A null node means the revision does not exist.
		if((msg = ApiResponses.checkIdParameter("revision", revision)) != null) return msg;		
		Node node = ServiceLocator.getSelectEngine().getRequirementRevision(requirementId, revision, (CLocalization)httpSession.getAttribute("localization"));
		if(node == null)	return ApiResponses.error("item not found!");
		else return CConversionUtils.xmlToJson(node);
	}

	
	/**
	 * Get the links of a requirement
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementId the requirement's id
	 * @return the links (JSON) of the requirement
	 */					
	public static String getRequirementLinks(HttpSession httpSession, String connectorIndex, String requirementId) {	
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		
		// Right 417 is checked after the id is validated, so a caller who fails both receives the
		// id error.
		if((msg = ApiResponses.checkRight(httpSession, 417)) != null) return msg;	
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		// ""+requirementId passes the id string through unchanged. The connector index is widened
		// to int for this engine call.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementLinks((int) conIndex, "" + requirementId));
	}
	
	
	/**
	 * List requirement children
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementId the id of the requirement
	 * @return children of the requirement (JSON)
	 */					
	public static String getRequirementChildren(HttpSession httpSession, String connectorIndex, String requirementId) {	
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;

		// Same structure as the links query, guarded by right 418 instead.
		if((msg = ApiResponses.checkRight(httpSession, 418)) != null) return msg;
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementChildren(conIndex, "" + requirementId));
	}
	
	/**
	 * History of operations on a requirement
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the history (JSON) of the requirement
	 */					
	public static String getRequirementHistory(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		
		// The session's timetag_id is converted to text. A missing attribute becomes the string
		// "null" through concatenation.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementHistory((requirementId), ""+httpSession.getAttribute("timetag_id")));
	}

	/** the defects found by the tests of a requirement */
	public static String getLinkedBugs(HttpSession httpSession, String connectorIndex, String requirementId) {
		// Three public entry points share one helper and differ only in the kind string passed to
		// the engine: "bugs", "testResults" or "testcaseResults".
		return getRequirementResults(httpSession, connectorIndex, requirementId, "bugs");
	}

	/** the test results of the tests of a requirement */
	public static String getResultsTests(HttpSession httpSession, String connectorIndex, String requirementId) {
		return getRequirementResults(httpSession, connectorIndex, requirementId, "testResults");
	}

	/** the testcase results of the tests of a requirement */
	public static String getResultsTestcases(HttpSession httpSession, String connectorIndex, String requirementId) {
		return getRequirementResults(httpSession, connectorIndex, requirementId, "testcaseResults");
	}

	/**
	 * Validates the id, checks right 400 and parses the connector index, then asks the engine for
	 * the results of the given kind for this requirement at the session's timetag.
	 */
	private static String getRequirementResults(HttpSession httpSession, String connectorIndex, String requirementId, String kind) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 400)) != null) return msg;
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementResults(kind, conIndex, requirementId, "" + httpSession.getAttribute("timetag_id")));
	}

	/**
	 * Get the coverage chart of a requirement (coverage by specifications)
	 * @param httpSession the http session
	 * @param connectorIndex the connector index
	 * @param requirementId the requirement id
	 * @return the chart data (JSON)
	 */					
	public static String getRequirementCoverageChart(HttpSession httpSession, String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
 		}
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// -1 stays as the manual coverage value unless the connector is type 1, where it is read
		// from the value of form item 7 of the requirement details.
		short manualCoverageValue = -1;
		
		if(AppContext.requirementConnectorTypes[conIndex] == 1)
			manualCoverageValue = CXmlDocumentFactory.getNodeShortValueFromXPath(ServiceLocator.getSelectEngine().getRequirementDetails(requirementId, false, (CLocalization)httpSession.getAttribute("localization")), "//formItem[@id='7']/@value");
		
		// The linked-specifications query takes a list, so the single id is wrapped in a
		// one-element Vector.
		Vector reqId2 = new Vector();
		reqId2.add(requirementId);
		Document tests = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedSpecifications(conIndex, reqId2, ""+httpSession.getAttribute("timetag_id")));
		// Every object element anywhere in the result counts as one linked specification, and that
		// count drives the wording and the 100/0 automatic value below.
		int nbTests = CXmlDocumentFactory.getNodeObjListFromXPath(tests, "//object").getLength();
		CRequirementCoverageDescriptor rcd = ServiceLocator.getSpecificationTreeBuilder().getRequirementCoverage(httpSession, conIndex, requirementId);
		// When the tree builder returns no coverage descriptor, a freshly constructed one stands
		// in so that rcd.n1 can still be read.
		if(rcd == null) rcd = new CRequirementCoverageDescriptor(); 
		
		StringBuffer coverageMsg = new StringBuffer();

		// n1 is scaled to a percentage, e.g. n1 0.75 gives 75.0 covered and 25.0 not covered in
		// the chart below.
		double coverageValue = 100.0 * rcd.n1;		
		// Type 1 connectors report the manually set value. Other types report 100 when at least
		// one specification is linked and 0 otherwise.
		if (AppContext.requirementConnectorTypes[conIndex] == 1)
			coverageMsg.append(l.getTerm("label.This_object_manually_set_as_covered", "element.This_requirement", "element.some_specifications",""+manualCoverageValue) + "<br/>");
		else {
			coverageMsg.append(l.getTerm("label.This_object_automatically_set_as_covered", "element.This_requirement", "element.some_specifications",(nbTests>0?"100":"0")) + "<br/>");
		}
		// A readiness line with the rounded percentage prefixed by "~" is added when coverage by
		// specification status or by specification priority is enabled.
		if (AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled() || AppContext.applicationPropsAlt.isCoverageSpecificationPriorityEnabled())
			coverageMsg.append(l.getTerm("label.This_object_automatically_set_as_covered_readyness2",  "~" + CUtils.roundTo2Decimals(coverageValue)) + "<br/>");

		// Plural wording for two or more links, singular for exactly one, and no line at all for
		// zero.
		if(nbTests > 1) 
			coverageMsg.append(l.getTerm("label.This_object_is_covered_by", "element.This_requirement", "element.specifications", "" + nbTests) + "<br/>");
		else
			if(nbTests == 1) 
				coverageMsg.append(l.getTerm("label.This_object_is_covered_by", "element.This_requirement", "element.specification", "" + nbTests) + "<br/>");
		
		StringBuffer chartInfo = new StringBuffer();
		// The response is built by hand. The explanation text is JSON-escaped because it holds
		// localized terms and br tags.
		chartInfo.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(coverageMsg.toString()) + "\",");
	
		chartInfo.append("\"dataProvider\": [");
		
		// Two chart entries whose values add up to 100, each with its localized label and a fixed
		// color.
		chartInfo.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Covered")) + 
						"\", \"value\":" + CUtils.roundTo2Decimals(coverageValue) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Covered")) + "\",\"color\":\"#b2a1cf\"},");
		chartInfo.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Not_Covered")) + 
						"\", \"value\":" + CUtils.roundTo2Decimals(100.0-coverageValue) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Not_Covered")) + "\",\"color\":\"#ebebeb\"}");
		chartInfo.append("]}");
		return chartInfo.toString();
	}
	
	/**
	 * Get the test coverage chart of a requirement
	 * @param httpSession the http session
	 * @param connectorIndex the connector index
	 * @param requirementId the requirement id
	 * @return the chart data (JSON)
	 */					
	public static String getRequirementTestCoverageChart(HttpSession httpSession, String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");

		Vector reqId2 = new Vector();
		reqId2.add(requirementId);
		Document testCas = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedTests(conIndex, reqId2,""+httpSession.getAttribute("timetag_id")));
		int nbTestCases = CXmlDocumentFactory.getNodeObjListFromXPath(testCas, "//object").getLength();
		CRequirementCoverageDescriptor rcd = ServiceLocator.getSpecificationTreeBuilder().getRequirementCoverage(httpSession, conIndex, requirementId);
		if(rcd == null) rcd = new CRequirementCoverageDescriptor(); 
		
		StringBuffer coverageMsg = new StringBuffer();

		// With specifications in the lifecycle the chart uses n2, otherwise n1, e.g. n2 0.4 gives
		// 40.0 covered.
		double coverageValue = 100.0 * (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()?rcd.n2:rcd.n1);		
		// With specifications enabled, a single automatic line with the approximate percentage is
		// written. Without them, the manual or automatic wording depends on the connector type.
		if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled())
			coverageMsg.append(l.getTerm("label.This_object_automatically_set_as_covered", "element.This_requirement", "element.some_tests", "~" + CUtils.roundTo2Decimals(coverageValue)) + "<br/>");
		else {
			// For type 1 the manual value is fetched again from form item 7 of the requirement
			// details, which costs a second details query.
			if(AppContext.requirementConnectorTypes[conIndex] == 1)
				coverageMsg.append(l.getTerm("label.This_object_manually_set_as_covered", "element.This_requirement", "element.some_tests",""+CXmlDocumentFactory.getNodeShortValueFromXPath(ServiceLocator.getSelectEngine().getRequirementDetails(requirementId, false, (CLocalization)httpSession.getAttribute("localization")), "//formItem[@id='7']/@value")) + "<br/>");
			else
				coverageMsg.append(l.getTerm("label.This_object_automatically_set_as_covered", "element.This_requirement", "element.some_tests", (nbTestCases>0?"100":"0")) + "<br/>");
			// The readiness line appears only on the branch without specifications, when
			// specification status or test status and executability coverage is enabled.
			if (AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled() || AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled())
				coverageMsg.append(l.getTerm("label.This_object_automatically_set_as_covered_readyness",  "~" + CUtils.roundTo2Decimals(coverageValue)) + "<br/>");
		}
			

		// Same plural, singular or empty wording as in the specification chart, counted over
		// linked tests.
		if(nbTestCases > 1) 
			coverageMsg.append(l.getTerm("label.This_object_is_covered_by", "element.This_requirement", "element.tests", "" + nbTestCases) + "<br/>");
		else
			if(nbTestCases == 1) 
				coverageMsg.append(l.getTerm("label.This_object_is_covered_by", "element.This_requirement", "element.test", "" + nbTestCases) + "<br/>");

		
		StringBuffer reqInfo = new StringBuffer();
		reqInfo.append("{\"explaination\": \"" + CTextUtils.escapeJsonValue(coverageMsg.toString()) + "\",");
	
		reqInfo.append("\"dataProvider\": [");
		
		// Chart entries are built exactly as in the specification chart, with covered and
		// not-covered values that add up to 100.
		reqInfo.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Covered")) + 
						"\", \"value\":" + CUtils.roundTo2Decimals(coverageValue) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Covered")) + "\",\"color\":\"#b2a1cf\"},");
		reqInfo.append("{\"category\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Not_Covered")) + 
						"\", \"value\":" + CUtils.roundTo2Decimals(100.0-coverageValue) + ",\"label\":\"" + CTextUtils.escapeJsonValue(((CLocalization)httpSession.getAttribute("localization")).getTerm("label.Not_Covered")) + "\",\"color\":\"#ebebeb\"}");
		reqInfo.append("]}");
		
		return reqInfo.toString();
	}
	
	/**
	 * List requirements
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementIds comma separated ids
	 * @return the matching requirements (JSON)
	 */					
	public static String getRequirementsByIds(HttpSession httpSession, String connectorIndex, String requirementIds) {
		// The list is split on commas before anything is validated, and the connector index is
		// parsed before the list and right 412 are checked, which decides which error a caller
		// sees first.
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			String msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}

		String msg = null;
		// Every entry must pass the integer list check before the ids reach the engine.
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 412)) != null) return msg;

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementsByIds(conIndex, vRequirementIds, ""+httpSession.getAttribute("timetag_id")));
	}

	/**
	 * Get the items similar to a requirement
	 * @param httpSession the httpSession
	 * @param requirementId the requirement id
	 * @return the similar items (JSON)
	 */					
	public static String getSimilarRequirements(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 412)) != null) return msg;
		
		// The id is parsed as an int and the finder returns its own ranked list of SimilarItem
		// entries.
		List l = SimilarObjectFinder.getInstance().findTopSimilarById(Integer.parseInt(requirementId));

		StringBuffer res = new StringBuffer();
		res.append("{\"similarItems\": [");

		// A comma is written before every item except the first. Example: two matches give
		// {"similarItems": [{...},{...}], "minScore": N}.
		for(int i = 0; i < l.size(); i++) {
			SimilarItem si = (SimilarItem)l.get(i);
			if(i>0) res.append(",");
			res.append("{\"id\":" + si.id + ", \"name\":\"" + CTextUtils.escapeJsonValue(si.name) + "\", \"score\":" + si.score + "}");
		}
		
		// The configured minimum score percentage is sent along so the client can interpret the
		// scores.
		res.append("], \"minScore\": " + AppContext.applicationPropsAlt.getSimilarityMinScorePercent() + "}");
		
		return res.toString();
		
	}

	/**
	 * Get the items similar to a name and a description
	 * @param httpSession the httpSession
	 * @param name the name 
	 * @param description the description 
	 * @return the similar items (JSON)
	 */					
	public static String searchSimilarRequirements(HttpSession httpSession, String name, String description) {
		String msg = null;
		// name must not be empty, while a null description is searched as the empty string.
		if((msg = ApiResponses.checkNotEmpty("name", name))!=null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;
		
		// Text search uses the same finder and the same output shape as the id-based search.
		List l = SimilarObjectFinder.getInstance().findTopSimilarByText(name, description==null?(""):description);

		StringBuffer res = new StringBuffer();
		res.append("{\"similarItems\": [");

		for(int i = 0; i < l.size(); i++) {
			SimilarItem si = (SimilarItem)l.get(i);
			if(i>0) res.append(",");
			res.append("{\"id\":" + si.id + ", \"name\":\"" + CTextUtils.escapeJsonValue(si.name) + "\", \"score\":" + si.score + "}");
		}
		
		res.append("], \"minScore\": " + AppContext.applicationPropsAlt.getSimilarityMinScorePercent() + "}");
		
		return res.toString();
	}

	/**
	 * Get the SUTs linked to some requirements
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementIds comma separated ids
	 * @return the linked SUTs (JSON)
	 */					
	public static String getRequirementsSummary(HttpSession httpSession, String connectorIndex, String requirementIds) {
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			String msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		String msg = null;
		// The requirement ids are validated after the connector index has been parsed, and right
		// 405 guards the SUT list.
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 405)) != null) return msg;		
		
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedSuts(conIndex, vRequirementIds));		
	}

	/**
	 * Get the specifications linked to some requirements
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementIds comma separated ids
	 * @return the linked specifications (JSON)
	 */					
	public static String getLinkedSpecifications(HttpSession httpSession, String connectorIndex, String requirementIds) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;

		// Right 406 is checked after the list validation and before the connector index is parsed.
		if((msg = ApiResponses.checkRight(httpSession, 406)) != null) return msg;		
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedSpecifications(conIndex, vRequirementIds, ""+httpSession.getAttribute("timetag_id")));		
	}

	/**
	 * Get the related specifications that are not linked yet to some requirements
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementIds comma separated ids
	 * @return the ids of the unlinked items (JSON)
	 */					
	public static String getUnlinkedRequirements(HttpSession httpSession, String connectorIndex, String requirementIds) {
		
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 406)) != null) return msg; 
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		// Ids of the specifications already linked are collected from list/object elements. Each
		// element needs an id attribute.
		Document linkedTestCases = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedSpecifications(conIndex, vRequirementIds, ""+httpSession.getAttribute("timetag_id")));
		Vector linkedVector = new Vector();
		NodeList lintedNL = CXmlDocumentFactory.getNodeObjListFromXPath(linkedTestCases, "list/object");
		for (int i = 0; i < lintedNL.getLength(); i++)
			linkedVector.add(lintedNL.item(i).getAttributes().getNamedItem("id").getNodeValue());
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "linkedVector = " + linkedVector);
		// Related specifications are gathered the same way, and the response keeps those not yet
		// linked.
		Document testCases = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getRelatedSpecifications(conIndex, vRequirementIds));
		Vector relatedVector = new Vector();
		NodeList allNL = CXmlDocumentFactory.getNodeObjListFromXPath(testCases, "list/object");
		for (int i = 0; i < allNL.getLength(); i++)
			relatedVector.add(allNL.item(i).getAttributes().getNamedItem("id").getNodeValue());

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "relatedVector = " + relatedVector);		
		
		StringBuffer toReturn = new StringBuffer();
		toReturn.append("{");
		toReturn.append("\"list\": {");
		toReturn.append("\"object\": [");
		
		boolean endLastObj = false;
		// Ids are compared as strings in the order of the related list. Example: related [5, 6, 7]
		// and linked [6] give [{"id": "5"}, {"id": "7"}], and no match gives an empty array.
		for(int i = 0; i < relatedVector.size(); i++) {
			String tcIdStr = (String)relatedVector.get(i);
			if(!linkedVector.contains(tcIdStr)) {
				// endLastObj records whether an object was already written, so commas only go
				// between kept entries.
				if(endLastObj) toReturn.append(",");
				toReturn.append("{");
				toReturn.append("\"id\": \"" + tcIdStr + "\"");
				toReturn.append("}");
				endLastObj = true;
			}
		}

		toReturn.append("]");
		toReturn.append("}");
		toReturn.append("}");
		return toReturn.toString();
	}


	/**
	 * Get the tests linked to some requirements
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementIds comma separated ids
	 * @return the linked tests (JSON)
	 */					
	public static String getRelatedRequirements(HttpSession httpSession, String connectorIndex, String requirementIds) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		// Right 407 guards the linked-test query, which uses the session timetag like the other
		// link queries.
		if((msg = ApiResponses.checkRight(httpSession, 407)) != null) return msg;
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedTests(conIndex, vRequirementIds, ""+httpSession.getAttribute("timetag_id")));
	}	

	/**
	 * Get the items linked to a requirement
	 * @param httpSession the httpSession
	 * @param connectorIndex the connector's index
	 * @param requirementId the id of the requirement
	 * @return the linked items (JSON) of the requirement
	 */					
	public static String getRequirementLinkedItems(HttpSession httpSession, String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		// Right 410 is checked before the connector index is parsed, and the index is widened to
		// int for the engine call.
		if((msg = ApiResponses.checkRight(httpSession, 410)) != null) return msg;
		
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}

		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedItems((int) conIndex, requirementId));				
	}
	
	/**
	 * Get the requirement links from database
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the linked ids (JSON)
	 */					
	public static String getRequirementLinkIds(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 408)) != null) return msg;
		// Link ids are read from table "table_req_int" with the column prefix "requirement", under
		// right 408.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLinkedIds("table_req_int","requirement", requirementId));
	}


	/**
	 * Get the unlinked items of a requirement from database
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the unlinked ids (JSON)
	 */					
	public static String getUnlinkedRequirementIds(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 408)) != null) return msg;
		// Same right 408 as the linked-id query, but the engine returns the ids not linked to this
		// requirement.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUnlinkedIds(requirementId));
	}

	/**
	 * Get the integration data of a requirement
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the integration data (JSON)
	 */					
	public static String getRequirementIntegrationData(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;		
		// The integration data returned by the select engine is converted to JSON as is.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getIntegrationData(requirementId));
	}

	/**
	 * Get the tree item data of a requirement
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the data (JSON)
	 */					
	public static String getRequirementSpecData(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;		

		// Tree item data is requested with the type code "4" and the user's localization.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getTreeItemData("4", requirementId,(CLocalization)httpSession.getAttribute("localization")));
	}
	
	
	/**
	 * Get the requirement status report
	 * @param httpSession the httpSession
	 * @param email "true" to send the report by email
	 * @return the result
	 */					
	public static String getRequirementStatusReport(HttpSession httpSession, String email) {
		// Only "true", in any letter case, asks for the report to be emailed. Anything else,
		// including null, gives false, and the engine's text is returned unconverted.
		return ServiceLocator.getSelectEngine().getStatusReport(httpSession,"true".equalsIgnoreCase(email));
	}

	/**
	 * Get the requirement statuses
	 * @param httpSession the httpSession
	 * @return the statuses of the requirements (JSON)
	 */
	public static String getRequirementStatuses(HttpSession httpSession) {
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// Statuses come back localized from the select engine and are converted to JSON.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRequirementStatuses(l));		
	}

	
	/**
	 * Create a requirement type (administrator only)
	 * @param httpSession the http session
	 * @param httpServletRequest the request
	 * @return the result
	 */				
	public static String createRequirementType(HttpSession httpSession, HttpServletRequest httpServletRequest) {
		// The session's user_id is compared as text with "10". A missing attribute becomes "null"
		// and is refused like any other user.
		if(!(""+httpSession.getAttribute("user_id")).equals("10")) {
			return ApiResponses.forbidden("Only the administrator can create requirement types");			
		}
		String requestBody = ApiResponses.readBody(httpServletRequest);
		// Field 0 of the body holds the type name and field 1 a boolean read as the global flag.
		String branchName = ApiResponses.getFieldValue(requestBody, 0);
		boolean isGlobal = ApiResponses.getBooleanField(requestBody, 1);
		int returnCode = ServiceLocator.getAttachmentManager().insertRequirementType(branchName,isGlobal);

		// Types are reloaded after every insert, whatever the return code, so later reads of the
		// type list see the new state. The same applies to update and delete.
		ServiceLocator.getSelectEngine().reloadRequirementTypes();
		
		// The raw insert code is wrapped as an integer response, while update and delete use
		// ApiResponses.result.
		return ApiResponses.intResponse(returnCode);
		
	}


	/**
	 * Update a requirement type (administrator only)
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param reqTypeId the requirement type id to be updated
	 * @return the result
	 */				
	public static String updateRequirementType(HttpSession httpSession, HttpServletRequest httpServletRequest, String reqTypeId) {
		String msg = null;
		// Here the id is validated before the user check, so a bad id is reported even to other
		// users.
		if((msg = ApiResponses.checkIdParameter("reqTypeId", reqTypeId)) != null) return msg;

		if(!(""+httpSession.getAttribute("user_id")).equals("10")) {
			return ApiResponses.forbidden("Only the administrator can update requirement types");			
		}
		String requestBody = ApiResponses.readBody(httpServletRequest);
		String branchName = ApiResponses.getFieldValue(requestBody, 0);
		boolean isGlobal = ApiResponses.getBooleanField(requestBody, 1);
		
		// The update goes through the thread utilities with the name from field 0 and the flag
		// from field 1.
		int returnCode = ServiceLocator.getThreadUtils().updateRequirementTypeDetails(reqTypeId,branchName,isGlobal);

		ServiceLocator.getSelectEngine().reloadRequirementTypes();
		
		return ApiResponses.result(returnCode);
	}
	
	/**
	 * Delete a requirement type (administrator only)
	 * @param httpSession the http session
	 * @param reqTypeId requirement type to be deleted
	 * @return the result
	 */				
	public static String deleteRequirementType(HttpSession httpSession, String reqTypeId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("reqTypeId", reqTypeId)) != null) return msg;

		if(!(""+httpSession.getAttribute("user_id")).equals("10")) {
			return ApiResponses.forbidden("Only the administrator can delete requirement types");			
		}
		// The delete runs through the SQL delete queries, and the type list is reloaded right
		// after.
		int returnCode = ServiceLocator.getSqlDeleteQueries().deleteRequirementType(reqTypeId);
		ServiceLocator.getSelectEngine().reloadRequirementTypes();
		return ApiResponses.result(returnCode);
		
	}
	

	/*************************
	 * CREATE / UPDATE / COPY*
	 *************************/

	/**
	 * Create a requirement with its first content
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param parentFolderId the id of the requirement's folder
	 * @return the json error/create message
	 */					
	public static String createRequirement(HttpSession httpSession, HttpServletRequest httpServletRequest, String parentFolderId) {
		// The folder id is validated first, then right 402.
		String msg = ApiResponses.checkIdParameter("parentFolderId",parentFolderId);
		if(msg != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;

		CLocalization l = (CLocalization)httpSession.getAttribute("localization");

		String requestBody = ApiResponses.readBody(httpServletRequest);
		// Body fields are read by position: 2 is the title, 3 the description text, 6 the type
		// form, 1 the type, 5 the status, 4 the coverage value and 8 the risk.
		String title = ApiResponses.getFieldValue(requestBody, 2);
		
		String description = ApiResponses.getTextFieldValue(requestBody, 3);
		String typeFormId = ApiResponses.getFieldValue(requestBody, 6);
		int typeProviderId = -1;
		// A type form equal to the localized global type name for code 1 maps to provider id 10.
		// Any other form is resolved from field 1 through the formatter.
		if(typeFormId.equalsIgnoreCase(RequirementFormatter.getGlobalTypeName((short) 1,(CLocalization)httpSession.getAttribute("localization")))) {
			typeProviderId = 10;
		} else {
			typeProviderId = RequirementFormatter.parseRequirementType(ApiResponses.getFieldValue(requestBody, 1),l);
		}

		int statusProviderId = ApiResponses.getIntFieldValue(requestBody, 5);
		int coveragePrcId = ApiResponses.getIntFieldValue(requestBody, 4);
		int riskId = ApiResponses.getIntFieldValue(requestBody, 8);

		// The parameters of field 8 split on ";" into owner, status, coverage and risk, e.g.
		// "2;1;3;0" gives owner "2" and risk "0". When present, the string must carry at least
		// four parts, otherwise all four stay "0".
		String coverageScoringS = ApiResponses.getFieldParameters(requestBody, 8);
		String owner = "0",status = "0",coverage = "0", risk = "0";
		if(coverageScoringS != null) {
			String[] coverageScoring = coverageScoringS.split(";");
			owner = coverageScoring[0]; status = coverageScoring[1]; coverage = coverageScoring[2]; risk = coverageScoring[3];
		}
		
		// A negative SMART flag becomes 0, e.g. -1 is stored as "0".
		int flagAutoSMART = ApiResponses.getIntFieldValue(requestBody, 10);
		if(flagAutoSMART<0) flagAutoSMART = 0;
		String smartScoringS = ApiResponses.getFieldParameters(requestBody, 10);
		String specific="0",measurable="0",attainable="0",realistic="0",time_bounded="0";
		if(smartScoringS != null) {
			// The SMART parameters need five ";"-separated parts, in the order specific,
			// measurable, attainable, realistic, time bounded.
			String[] smartScoring = smartScoringS.split(";");
			specific = smartScoring[0]; measurable = smartScoring[1]; attainable = smartScoring[2]; realistic = smartScoring[3]; time_bounded = smartScoring[4];
		}

		// The INVEST flag is clamped the same way, and its parameters need six parts.
		int flagAutoINVEST = ApiResponses.getIntFieldValue(requestBody, 11);
		if(flagAutoINVEST<0) flagAutoINVEST = 0;
		String investScoringS = ApiResponses.getFieldParameters(requestBody, 11);
		String independant = "0", negociable = "0", valuable = "0", estimatable = "0", small = "0", testable = "0";
		if(investScoringS != null) {
			String[] investScoring = investScoringS.split(";");
			independant = investScoring[0]; negociable = investScoring[1]; valuable = investScoring[2]; estimatable = investScoring[3]; small = investScoring[4]; testable = investScoring[5];
		}				
		
		// The requirement row is created first. A positive return is the new requirement id, used
		// for the content, the change entry and the response.
		int returnCode = ServiceLocator.getAttachmentManager().insertIntRequirement(""+parentFolderId,title);
		
		if (returnCode <= 0)
			return ApiResponses.errorWithCode(returnCode, "Couldn't rename the requirement");
		// The first content is stored with coverage "0" in the sixth position and version "1" as
		// the last argument, all values passed as strings.
		int contentId = ServiceLocator.getAttachmentManager().insertRequirementContent(
				""+returnCode,
				description,
				""+typeProviderId,
				""+coveragePrcId,
				""+statusProviderId,
				"0",
				owner,
				status,
				coverage,
				risk,
				""+riskId,
				specific,
				measurable,
				attainable,
				realistic,
				time_bounded,
				""+flagAutoSMART,
				independant,
				negociable,
				valuable,
				estimatable,
				small,
				testable,
				""+flagAutoINVEST,
				"1"
				);
		if(contentId<=0)
			return ApiResponses.errorWithCode(-1, "Couldn't create the requirement content");		
		
		// Associate the content with the timetag
		if(ServiceLocator.getAttachmentManager().linkRequirement(""+contentId, "10")<=0)
			return ApiResponses.errorWithCode(-1, "Couldn't associate timetag");

		// The change entry uses the current time in the configured time zone, type code "4",
		// action "1" and the item description followed by the title.
		Calendar calendar = CCalendarUtils.getTimezonedInstance();

		ServiceLocator.getAttachmentManager().insertChange("4", ""+returnCode, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"), "1", (ExportScope.describeItem((short) 4, returnCode)+ " " + title));

		// create attachment or url
		String upAttMsg = ConnectionRecovery.insertCustomFieldsFromXml(requestBody,""+contentId,false);
		if(upAttMsg != null) return upAttMsg;

		// The trigger is optional. Any result other than 1 is only logged and never changes the
		// success response.
		if (AppContext.trigger != null) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt case]  ", "starting trigger " + AppContext.baseName + " - onRequirementCreated()...");
			if(AppContext.trigger.onRequirementCreated(returnCode, title, description, (short)statusProviderId, (short)coveragePrcId, riskId).getResult() != 1)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onRequirementCreated() returned a failure!");
		}			
		
		// On success the new id and the folder id given by the caller are returned.
		return "{\"result\":\"success\",\"id\":" + returnCode + ",\"parentFolderId\":" + parentFolderId + "}";
	}
	
	/**
	 * Create a generic requirement
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param parentFolderId the id of the requirement's folder
	 * @return the json error/create message
	 */					
	public static String createGenericRequirement(HttpSession httpSession, HttpServletRequest httpServletRequest, String parentFolderId) {
		String msg = null;
		
		if((msg = ApiResponses.checkIdParameter("parentFolderId",parentFolderId)) != null) return msg;		
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;

		// The name is field 0 of the body, and a non-positive insert code is returned with an
		// error.
		String name = ApiResponses.getFieldValue(ApiResponses.readBody(httpServletRequest), 0);
		
		int returnCode = ServiceLocator.getAttachmentManager().insertGenericRequirement(name,""+parentFolderId);
		if(returnCode<=0)	return ApiResponses.errorWithCode(returnCode, "Couldn't create the generic requirement");
		return "{\"result\":\"success\",\"id\":" + returnCode + ",\"parentFolderId\":" + parentFolderId + "}";
		
	}

	/**
	 * Create a requirement in a third-party connector
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param connectorIndex the connector's index
	 * @param typeFormId the type of the form
	 * @return the json error/create message
	 */
	public static String createExternalRequirement(HttpSession httpSession, HttpServletRequest httpServletRequest, String connectorIndex, String typeFormId) {
		String msg = null;
		// Right 402 is checked before the connector index, and no requirement id is involved
		// because the external system assigns it.
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;

		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		String requestBody = ApiResponses.readBody(httpServletRequest);
		RequirementEngine reqEngine = null;
		// The per-user engine from the session is preferred, with the global report engine for the
		// index as fallback. The form type and the raw body go to createRequirement.
		if(httpSession != null) reqEngine = (RequirementEngine)httpSession.getAttribute("thirdparty.requirement.engine." + conIndex);
		CExternalIssueDescriptor issue = reqEngine != null ? reqEngine.createRequirement(typeFormId, requestBody)
				: ServiceLocator.getReport(conIndex).createRequirement(typeFormId, requestBody);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt req ]  ", "created external requirement: " + issue);
		// A change entry is written only for a returned issue with a positive id. A null issue, or
		// an id of 0 or less, ends in "Couldn't create issue".
		if(issue != null && issue.id > 0) {
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			// A negative insertChange result makes the whole call fail, although the issue already
			// exists in the connector.
			if(ServiceLocator.getAttachmentManager().insertChange("4", ""+issue.id, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"), "1", issue.name + " (external issue)") < 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt req ]  ", "couldn't insert the change!");
				return ApiResponses.error("couldn't insert the change!");
			}
			// Each issue field is prefixed with "" before escaping, so a null key, name, severity
			// or priority appears as the text "null".
			return "{\"result\":\"success\",\"id\":" + issue.id + ",\"key\":\"" + CTextUtils.escapeJsonValue("" + issue.key) + "\",\"name\":\""
					+ CTextUtils.escapeJsonValue("" + issue.name) + "\",\"severity\":\"" + CTextUtils.escapeJsonValue("" + issue.severity) + "\",\"priority\":\""
					+ CTextUtils.escapeJsonValue("" + issue.priority) + "\"}";
		}
		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt req ]  ", "couldn't create the requirement!");
		return ApiResponses.error("Couldn't create issue");
	}

	/**
	 * Update a requirement: rename it and add a new content version if some values changed
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @return the json error/success message
	 */
	public static String updateRequirement(HttpSession httpSession, HttpServletRequest httpServletRequest) {
		String msg = null;
		// Right 404 guards the whole update. returnCode stays -1 unless a rename or a new content
		// version assigns it.
		if((msg = ApiResponses.checkRight(httpSession, 404)) != null) return msg;
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		int returnCode = -1;
		String warningTitle = "";
		String warningContent = "";
		boolean flagChanged = false;
		int contentId = -1;
		String requestBody = ApiResponses.readBody(httpServletRequest);
		// Field 0 of the body is the requirement id and field 7 the requested coverage. A negative
		// value for either stops the call before anything is read or written.
		int requirementId = ApiResponses.getIntFieldValue(requestBody, 0);
		if(requirementId < 0) return ApiResponses.error("Couldn't retrieve requirement id");
		int requestedCoverage = ApiResponses.getIntFieldValue(requestBody, 7);
		if(requestedCoverage < 0) return ApiResponses.error("Couldn't retrieve requirement coverage");

		// The old state comes from this class's own details method on the integrated connector, as
		// JSON, so the same parsers can read the stored details and the request body side by side.
		String oldDetails = getRequirementDetails(httpSession, "" + AppContext.integratedConnectorIndex, "" + requirementId, "false");
		// Old and new sides are each parsed into the standard values, all custom fields and eight
		// typed groups. Any null means a format problem and returns before any write.
		Hashtable oldValues = ApiResponses.parseNamesAndValues(oldDetails);
		if(oldValues == null) return ApiResponses.error("Wrong format in old names and values");
		Hashtable oldCustomValues = ApiResponses.getCustomFields(oldDetails);
		if(oldCustomValues == null) return ApiResponses.error("Wrong format in old custom fields names and values");
		Hashtable oldIntegerValues = ApiResponses.getCustomFieldsOfType(oldDetails, "integer");
		if(oldIntegerValues == null) return ApiResponses.error("Wrong format in old custom fields integer names and values");
		Hashtable oldStringValues = ApiResponses.getCustomFieldsOfType(oldDetails, "string");
		if(oldStringValues == null) return ApiResponses.error("Wrong format in old custom fields string names and values");
		Hashtable oldBooleanValues = ApiResponses.getCustomFieldsOfType(oldDetails, "boolean");
		if(oldBooleanValues == null) return ApiResponses.error("Wrong format in old custom fields boolean names and values");
		Hashtable oldHtmlValues = ApiResponses.getCustomFieldsOfType(oldDetails, "html");
		if(oldHtmlValues == null) return ApiResponses.error("Wrong format in old custom fields html names and values");
		Hashtable oldChoiceValues = ApiResponses.getCustomFieldsOfType(oldDetails, "string_choice");
		if(oldChoiceValues == null) return ApiResponses.error("Wrong format in old custom fields string_choice names and values");
		Hashtable oldDateValues = ApiResponses.getCustomFieldsOfType(oldDetails, "date");
		if(oldDateValues == null) return ApiResponses.error("Wrong format in old custom fields date names and values");
		Hashtable oldUserValues = ApiResponses.getCustomFieldsOfType(oldDetails, "user");
		if(oldUserValues == null) return ApiResponses.error("Wrong format in old custom fields user names and values");
		Hashtable oldUserGroupValues = ApiResponses.getCustomFieldsOfType(oldDetails, "usergroup");
		if(oldUserGroupValues == null) return ApiResponses.error("Wrong format in old custom fields usergroup names and values");
		Hashtable newValues = ApiResponses.parseNamesAndValues(requestBody);
		if(newValues == null) return ApiResponses.error("Wrong format in new names and values");
		Hashtable newCustomValues = ApiResponses.getCustomFields(requestBody);
		if(newCustomValues == null) return ApiResponses.error("At least one of the custom fields has a type and a value which are incompatible");
		Hashtable newIntegerValues = ApiResponses.getCustomFieldsOfType(requestBody, "integer");
		if(newIntegerValues == null) return ApiResponses.error("Wrong format in new custom fields integer names and values");
		Hashtable newStringValues = ApiResponses.getCustomFieldsOfType(requestBody, "string");
		if(newStringValues == null) return ApiResponses.error("Wrong format in new custom fields string names and values");
		Hashtable newBooleanValues = ApiResponses.getCustomFieldsOfType(requestBody, "boolean");
		if(newBooleanValues == null) return ApiResponses.error("Wrong format in new custom fields boolean names and values");
		Hashtable newHtmlValues = ApiResponses.getCustomFieldsOfType(requestBody, "html");
		if(newHtmlValues == null) return ApiResponses.error("Wrong format in new custom fields html names and values");
		Hashtable newChoiceValues = ApiResponses.getCustomFieldsOfType(requestBody, "string_choice");
		if(newChoiceValues == null) return ApiResponses.error("Wrong format in new custom fields string_choice names and values");
		Hashtable newDateValues = ApiResponses.getCustomFieldsOfType(requestBody, "date");
		if(newDateValues == null) return ApiResponses.error("Wrong format in new custom fields date names and values");
		Hashtable newUserValues = ApiResponses.getCustomFieldsOfType(requestBody, "user");
		if(newUserValues == null) return ApiResponses.error("Wrong format in new custom fields user names and values");
		Hashtable newUserGroupValues = ApiResponses.getCustomFieldsOfType(requestBody, "usergroup");
		if(newUserGroupValues == null) return ApiResponses.error("Wrong format in new custom fields usergroup names and values");

		// the coverage must agree with the number of linked items
		String nbLinkedItems = AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() ? ServiceLocator.getSelectEngine().countLinkedSpecifications("" + requirementId) : ServiceLocator.getSelectEngine().countLinkedTests("" + requirementId);
		String coverageLabel = AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() ? l.getTerm("label.Coverage_by_specs") : l.getTerm("label.Coverage_by_tests");
		int newCoverage = requestedCoverage;
		boolean coverageCorrected = false;
		// Nothing linked but coverage above 0 forces 0 with a warning, e.g. a request of 50 with
		// "0" links stores 0.
		if(nbLinkedItems.equals("0") && requestedCoverage > 0) {
			warningTitle = l.getTerm("warning.content.Coverage_can_only_be_null");
			warningContent = l.getTerm("warning.resolution.Coverage_set_to_0");
			newValues.put(coverageLabel, "0");
			newCoverage = 0;
			coverageCorrected = true;
		}
		// Links present but coverage 0 forces 100, e.g. "3" links and a request of 0 store 100.
		// Any other request, such as 40 with 2 links, is kept.
		if(!nbLinkedItems.equals("0") && requestedCoverage == 0) {
			warningTitle = l.getTerm("warning.content.Coverage_cannot_be_null", nbLinkedItems);
			warningContent = l.getTerm("warning.resolution.Coverage_set_to_100");
			newValues.put(coverageLabel, "100");
			newCoverage = 100;
			coverageCorrected = true;
		}
		// The title in field 2 of the old details is compared with field 2 of the body. A
		// difference renames the requirement and marks the update as a change, and a negative
		// rename code stops the call.
		if(!ApiResponses.getFieldValue(oldDetails, 2).equals(ApiResponses.getFieldValue(requestBody, 2))) {
			flagChanged = true;
			returnCode = ServiceLocator.getThreadUtils().updateRequirementName("" + requirementId, ApiResponses.getFieldValue(requestBody, 2));
			if(returnCode < 0) return ApiResponses.errorWithCode(returnCode, "Couldn't rename the requirement");
		}
		// version stays 1 when the stored version cannot be parsed, and version + 1 is also passed
		// to the downgrade and update policies even when no new content is written.
		int version = 1;
		// A new content version is written only when the standard values or any of the eight typed
		// custom field groups differ. A rename alone writes no content.
		if(!ApiResponses.sameNamesAndValues(oldValues, newValues) || !ApiResponses.equalCustomFields(oldIntegerValues, newIntegerValues)
				|| !ApiResponses.equalCustomFields(oldStringValues, newStringValues) || !ApiResponses.equalCustomFields(oldBooleanValues, newBooleanValues)
				|| !ApiResponses.equalCustomFields(oldHtmlValues, newHtmlValues) || !ApiResponses.equalCustomFields(oldChoiceValues, newChoiceValues)
				|| !ApiResponses.equalCustomFields(oldDateValues, newDateValues) || !ApiResponses.equalCustomFields(oldUserValues, newUserValues)
				|| !ApiResponses.equalCustomFields(oldUserGroupValues, newUserGroupValues)) {
			try {
				version = Integer.parseInt(ServiceLocator.getSelectEngine().getRequirementVersion("" + requirementId));
			} catch (NumberFormatException e) {}
			String typeFormId = ApiResponses.getFieldValue(requestBody, 6);
			int typeProviderId = -1;
			// In this method a type form equal to the localized term
			// "report.globaltype.Functional" maps to provider id 10.
			if(typeFormId.equalsIgnoreCase(l.getTerm("report.globaltype.Functional"))) {
				typeProviderId = 10;
			} else {
				typeProviderId = RequirementFormatter.parseRequirementType(ApiResponses.getFieldValue(requestBody, 1), l);
			}
			String coverageScoringS = ApiResponses.getFieldParameters(requestBody, 8);
			String owner = "0", status = "0", coverage = "0", risk = "0";
			if(coverageScoringS != null) {
				String[] coverageScoring = coverageScoringS.split(";");
				owner = coverageScoring[0]; status = coverageScoring[1]; coverage = coverageScoring[2]; risk = coverageScoring[3];
			}
			String specific = "0", measurable = "0", attainable = "0", realistic = "0", time_bounded = "0", smartScore = "0";
			String independant = "0", negociable = "0", valuable = "0", estimatable = "0", small = "0", testable = "0", investScore = "0";
			// The configured scoring type decides which set of scores is read from the body. The
			// other set stays "0", and an unknown type leaves both at "0".
			if(AppContext.applicationPropsAlt.getRequirementScoringType().equals("SMART")) {
				smartScore = "" + ApiResponses.getIntFieldValue(requestBody, 10);
				String smartScoringS = ApiResponses.getFieldParameters(requestBody, 10);
				if(smartScoringS != null) {
					String[] smartScoring = smartScoringS.split(";");
					specific = smartScoring[0]; measurable = smartScoring[1]; attainable = smartScoring[2]; realistic = smartScoring[3]; time_bounded = smartScoring[4];
				}
			} else if(AppContext.applicationPropsAlt.getRequirementScoringType().equals("INVEST")) {
				investScore = "" + ApiResponses.getIntFieldValue(requestBody, 11);
				String investScoringS = ApiResponses.getFieldParameters(requestBody, 11);
				if(investScoringS != null) {
					String[] investScoring = investScoringS.split(";");
					independant = investScoring[0]; negociable = investScoring[1]; valuable = investScoring[2]; estimatable = investScoring[3]; small = investScoring[4]; testable = investScoring[5];
				}
			}
			// The new content takes the possibly corrected coverage and version + 1, e.g. stored
			// version 3 gives "4".
			contentId = ServiceLocator.getAttachmentManager().insertRequirementContent(
					"" + requirementId,
					ApiResponses.getTextFieldValue(requestBody, 3),
					"" + typeProviderId,
					"" + ApiResponses.getIntFieldValue(requestBody, 4),
					"" + ApiResponses.getIntFieldValue(requestBody, 5),
					"" + newCoverage,
					owner,
					status,
					coverage,
					risk,
					"" + ApiResponses.getIntFieldValue(requestBody, 8),
					specific,
					measurable,
					attainable,
					realistic,
					time_bounded,
					smartScore,
					independant,
					negociable,
					valuable,
					estimatable,
					small,
					testable,
					investScore,
					"" + (version + 1));
			if(contentId < 0) return ApiResponses.errorWithCode(contentId, "Couldn't add a new version on the requirement");
			flagChanged = true;
			// The timetag moves to the new content. A result of 0 or less returns an error after
			// the content was already inserted.
			returnCode = ServiceLocator.getAttachmentManager().moveRequirementTimetag("" + requirementId, "" + contentId);
			if(returnCode <= 0) return ApiResponses.errorWithCode(returnCode, "Couldn't associate LATEST");
			// Custom fields are written on the new content before the changes are recorded.
			String upAttMsg = ConnectionRecovery.insertCustomFieldsFromXml(requestBody, "" + contentId, false);
			if(upAttMsg != null) return upAttMsg;
			// Standard field changes and custom key changes are recorded separately. The second
			// result overwrites returnCode and appears in the success message.
			int changesCode = ConnectionRecovery.recordFieldChanges(oldValues, newValues, CCalendarUtils.getTimezonedInstance(), "4", "" + requirementId,
					"" + httpSession.getAttribute("user_id"), l);
			if(changesCode < 0) return ApiResponses.errorWithCode(changesCode, "Couldn't insert changes on the requirement");
			returnCode = ConnectionRecovery.recordKeyChanges(oldCustomValues, newCustomValues, CCalendarUtils.getTimezonedInstance(), "4", "" + requirementId,
					"" + httpSession.getAttribute("user_id"));
			if(returnCode < 0) return ApiResponses.errorWithCode(returnCode, "Couldn't insert changes on the requirement");
		}
		// Both tables must hold the localized Status label, because the old value is dereferenced
		// below.
		String oldStatus = (String) oldValues.get(l.getTerm("label.Status"));
		String newStatus = (String) newValues.get(l.getTerm("label.Status"));
		boolean specificationsDowngraded = false;
		boolean testsDowngraded = false;
		// leaving status 30 applies the downgrade policies to the linked items
		if(oldStatus.equals(RequirementFormatter.getStatusName((short) 30, l)) && !newStatus.equals(RequirementFormatter.getStatusName((short) 30, l))) {
			if(AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() && AppContext.applicationPropsAlt.getDowngradePolicyReqImpactSpecEnabled()) {
				NotificationHelper.runDowngradeRequirements(requirementId, version + 1, AppContext.applicationPropsAlt.getDowngradePolicySpecStatusUpdatedTo(), "label.downgrade.change",
						"label.downgrade.message", "label.message_no_impact",
						"" + httpSession.getAttribute("user_id"), l,
						"" + httpSession.getAttribute("timetag_id"));
				specificationsDowngraded = true;
			}
			if(!AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() && AppContext.applicationPropsAlt.getDowngradePolicyReqImpactTestEnabled()) {
				NotificationHelper.runDowngradeUpdatePoliciesRequirementTests(requirementId, version + 1, AppContext.applicationPropsAlt.getDowngradePolicyTestStatusUpdatedTo(), "label.downgrade.change",
						"label.downgrade.message", "label.message_no_impact",
						"" + httpSession.getAttribute("user_id"), l,
						"" + httpSession.getAttribute("timetag_id"));
				testsDowngraded = true;
			}
		}
		// The update policy applies only when something changed, the status stayed the same and no
		// downgrade already ran for the same kind of item.
		if(AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() && AppContext.applicationPropsAlt.getUpdatePolicyReqImpactSpecEnabled() && !specificationsDowngraded
				&& flagChanged && oldStatus.equals(newStatus)) {
			System.out.println("- - - - downgradeUpdatePoliciesRequirementSpecifications");
			NotificationHelper.runDowngradeRequirements(requirementId, version + 1, AppContext.applicationPropsAlt.getUpdatePolicySpecStatusUpdatedTo(), "label.update.change",
					"label.update.message", "label.message_no_impact",
					"" + httpSession.getAttribute("user_id"), l,
					"" + httpSession.getAttribute("timetag_id"));
		}
		if(!AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() && AppContext.applicationPropsAlt.getUpdatePolicyReqImpactTestEnabled() && !testsDowngraded
				&& flagChanged && oldStatus.equals(newStatus)) {
			System.out.println("- - - - downgradeUpdatePoliciesRequirementTests");
			NotificationHelper.runDowngradeUpdatePoliciesRequirementTests(requirementId, version + 1, AppContext.applicationPropsAlt.getUpdatePolicyTestStatusUpdatedTo(), "label.update.change",
					"label.update.message", "label.message_no_impact",
					"" + httpSession.getAttribute("user_id"), l,
					"" + httpSession.getAttribute("timetag_id"));
		}
		if(AppContext.trigger != null) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt case]  ", "starting trigger " + AppContext.baseName + " - onRequirementUpdated()...");
			// The changed fields handed to the trigger are derived from the old and new standard
			// values, and a failure is only logged.
			Vector changedFields = ConnectionRecovery.buildPropertyChanges(oldValues, newValues);
			if(AppContext.trigger.onRequirementUpdated(requirementId, changedFields).getResult() != 1)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onRequirementUpdated() returned a failure!");
		}
		// The message reads "coverage corrected automatically: code" or ": code", e.g. no
		// correction and code 1 give ": 1". When nothing changed, the code is -1.
		return "{\"result\":\"success\",\"message\":\""
				+ (coverageCorrected ? CTextUtils.escapeJsonValue("coverage corrected automatically") : "") + ": " + returnCode
				+ "\",\"coverage\":" + newCoverage + ",\"title\":\"" + CTextUtils.escapeJsonValue(warningTitle) + "\",\"content\":\""
				+ CTextUtils.escapeJsonValue(warningContent) + "\"}";
	}

	/**
	 * Start an asynchronous task scoring the requirements of a node
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param nodeType the type of the node
	 * @param nodeId the id of the node
	 * @return the id of the long task (JSON)
	 */
	public static String scoreRequirements(HttpSession httpSession, HttpServletRequest httpServletRequest, String nodeType, String nodeId) {
		String msg = null;
		// The node type and node id are validated before any connector is searched.
		if((msg = ApiResponses.checkNodeType("nodeType", nodeType)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("nodeId", nodeId)) != null) return msg;
		short integratedConnectorIndex = -1;
		// Scoring needs a connector of type 1. The first one found by index is used, and none
		// found returns an error before the right check.
		for(short i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
			if(AppContext.requirementConnectorTypes[i] == 1) {
				integratedConnectorIndex = i;
				break;
			}
		}
		if(integratedConnectorIndex < 0) {
			return ApiResponses.error("Scoring works only on integrated requirements");
		}
		short conIndex = integratedConnectorIndex;
		// Right 404 is required because scoring writes new content versions.
		if((msg = ApiResponses.checkRight(httpSession, 404)) != null) return msg;
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		String userId = "" + httpSession.getAttribute("user_id");
		short nodeTypeValue = Short.parseShort(nodeType);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + httpSession.getId() + "] ASYNCHRONOUS TASK");
		// A random UUID identifies the task for registry lookups and is returned to the caller.
		String longTaskId = UUID.randomUUID().toString();
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + httpSession.getId() + "] ==>  new longTaskId = " + longTaskId);
		// The task is labelled "aiScoreRequirements" with a localized title and carries the type
		// code 4, the node type and the node id twice.
		LongTask longTask = new LongTask(longTaskId, "aiScoreRequirements", l.getTerm("longtask.Score_requirements_ai"),
				(short) 4, nodeTypeValue, Integer.parseInt(nodeId), (short) 4, nodeTypeValue, Integer.parseInt(nodeId));
		// Registration happens before submission, so the id is already in the registry when the
		// worker starts.
		AppContext.registry.put(longTaskId, longTask);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + httpSession.getId() + "] ==>  longTasks = " + AppContext.registry);
		String requestId = httpServletRequest.getHeader("X-Request-ID");
		// When the request carries an X-Request-ID header, its value is mapped to the task id in
		// AppContext.sessionMap.
		if (requestId != null) AppContext.sessionMap.put(requestId, longTaskId);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + httpSession.getId() + "] ==>  idempotencyStore = " + AppContext.sessionMap);
		// The scoring itself runs on the worker pool. This method returns as soon as the task is
		// submitted.
		AppContext.workerPool.submit(new AiScoringTask(longTask, nodeTypeValue, httpSession, nodeId, l, userId, conIndex));
		return ApiResponses.longTaskStarted(longTaskId);
	}

	/**
	 * Add a new content version of a requirement with a new SMART scoring
	 * @return 1 on success, -1 on error
	 */
	public static int updateSmartScoring(HttpSession httpSession, int requirementId, short specific, short measurable, short attainable, short realistic, short timeBounded, int smartScore) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "updating smart scoring on " + requirementId + "...");
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// The current details are the base for the new version, and missing details give -1.
		Node node = ServiceLocator.getSelectEngine().getRequirementDetails("" + requirementId, false, l);
		if(node == null) return -1;
		try {
			// Form items 3 to 7 provide the description, priority, status, type form and coverage,
			// which are copied unchanged into the new content.
			String description = CXmlDocumentFactory.getNodeTextOrCDataContent(node, "/form/formItem[@id='3']");
			String priority = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='4']/@value").getNodeValue();
			String status = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='5']/@value").getNodeValue();
			String typeFormId = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='6']/@value").getNodeValue();
			String coverage = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='7']/@value").getNodeValue();
			int typeProviderId = -1;
			if(typeFormId.equalsIgnoreCase(RequirementFormatter.getGlobalTypeName((short) 1, l))) {
				typeProviderId = 10;
			} else {
				typeProviderId = RequirementFormatter.parseRequirementType(CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='1']/@value").getNodeValue());
			}
			String risk = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='8']/@value").getNodeValue();
			// The parameters of form item 8 must hold at least four numeric parts. Any parse or
			// lookup failure is caught below and yields -1.
			String[] riskScoring = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='8']/@parameters").getNodeValue().split(";");
			short owner = Short.parseShort(riskScoring[0]);
			short ownerStatus = Short.parseShort(riskScoring[1]);
			short ownerCoverage = Short.parseShort(riskScoring[2]);
			short ownerRisk = Short.parseShort(riskScoring[3]);
			// The old SMART score from form item 10 is turned into a quality label, so the change
			// entry reads "old label --> new label".
			String oldSmartScore = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='10']/@value").getNodeValue();
			String oldLabel = QualityRatings.smartQualityLabel(Integer.parseInt(oldSmartScore), l);
			String newLabel = QualityRatings.smartQualityLabel(smartScore, l);
			int version = 1;
			try {
				version = Integer.parseInt(ServiceLocator.getSelectEngine().getRequirementVersion("" + requirementId));
			} catch (NumberFormatException e) {}
			// The new content keeps every existing field, stores the five SMART parts and the
			// score, and zeroes all INVEST fields.
			int contentId = ServiceLocator.getAttachmentManager().insertRequirementContent("" + requirementId, description, "" + typeProviderId, priority, status, coverage,
					"" + owner, "" + ownerStatus, "" + ownerCoverage, "" + ownerRisk, risk,
					"" + specific, "" + measurable, "" + attainable, "" + realistic, "" + timeBounded, "" + smartScore,
					"0", "0", "0", "0", "0", "0", "0", "" + (version + 1));
			if(contentId <= 0) return -1;
			// The latest content id is read before the timetag moves to the new content, and its
			// attributes are initialised onto the new content.
			if(ItemCopier.initAttributes((short) 4, ServiceLocator.getSelectEngine().getLatestContentId("" + requirementId), "" + contentId) < 0) return -1;
			if(ServiceLocator.getAttachmentManager().moveRequirementTimetag("" + requirementId, "" + contentId) <= 0) return -1;
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			// The change is recorded under action "76" with the label transition.
			ServiceLocator.getAttachmentManager().insertChange("4", "" + requirementId, CCalendarUtils.calendarToString(calendar),
					"" + httpSession.getAttribute("user_id"), "76", oldLabel + " --> " + newLabel);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Add a new content version of a requirement with a new INVEST scoring
	 * @return 1 on success, -1 on error
	 */
	public static int updateInvestScoring(HttpSession httpSession, int requirementId, short independant, short negociable, short valuable, short estimatable, short small, short testable, int investScore) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "updating invest scoring on " + requirementId + "...");
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		Node node = ServiceLocator.getSelectEngine().getRequirementDetails("" + requirementId, false, l);
		if(node == null) return -1;
		try {
			String description = CXmlDocumentFactory.getNodeTextOrCDataContent(node, "/form/formItem[@id='3']");
			String priority = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='4']/@value").getNodeValue();
			String status = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='5']/@value").getNodeValue();
			String typeFormId = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='6']/@value").getNodeValue();
			String coverage = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='7']/@value").getNodeValue();
			int typeProviderId = -1;
			if(typeFormId.equalsIgnoreCase(RequirementFormatter.getGlobalTypeName((short) 1, l))) {
				typeProviderId = 10;
			} else {
				typeProviderId = RequirementFormatter.parseRequirementType(CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='1']/@value").getNodeValue());
			}
			String risk = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='8']/@value").getNodeValue();
			String[] riskScoring = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='8']/@parameters").getNodeValue().split(";");
			short owner = Short.parseShort(riskScoring[0]);
			short ownerStatus = Short.parseShort(riskScoring[1]);
			short ownerCoverage = Short.parseShort(riskScoring[2]);
			short ownerRisk = Short.parseShort(riskScoring[3]);
			// The old INVEST score comes from form item 11, mirroring the SMART variant.
			String oldInvestScore = CXmlDocumentFactory.getNodeFromXPath(node, "/form/formItem[@id='11']/@value").getNodeValue();
			String oldLabel = QualityRatings.investQualityLabel(Integer.parseInt(oldInvestScore), l);
			String newLabel = QualityRatings.investQualityLabel(investScore, l);
			int version = 1;
			try {
				version = Integer.parseInt(ServiceLocator.getSelectEngine().getRequirementVersion("" + requirementId));
			} catch (NumberFormatException e) {}
			// The new content zeroes the five SMART parts and the SMART score, then stores the six
			// INVEST parts and the INVEST score.
			int contentId = ServiceLocator.getAttachmentManager().insertRequirementContent("" + requirementId, description, "" + typeProviderId, priority, status, coverage,
					"" + owner, "" + ownerStatus, "" + ownerCoverage, "" + ownerRisk, risk,
					"0", "0", "0", "0", "0", "0",
					"" + independant, "" + negociable, "" + valuable, "" + estimatable, "" + small, "" + testable,
					"" + investScore, "" + (version + 1));
			if(contentId <= 0) return -1;
			if(ItemCopier.initAttributes((short) 4, ServiceLocator.getSelectEngine().getLatestContentId("" + requirementId), "" + contentId) < 0) return -1;
			if(ServiceLocator.getAttachmentManager().moveRequirementTimetag("" + requirementId, "" + contentId) <= 0) return -1;
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			// The INVEST change is recorded under action "77".
			ServiceLocator.getAttachmentManager().insertChange("4", "" + requirementId, CCalendarUtils.calendarToString(calendar),
					"" + httpSession.getAttribute("user_id"), "77", oldLabel + " --> " + newLabel);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Set the value of a custom field on the latest content of a requirement
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @param customFieldType the type of the custom field
	 * @param customFieldId the id of the custom field
	 * @param customFieldValue the new value
	 * @return the result
	 */
	public static String updateRequirementCustomField(HttpSession httpSession, String requirementId, String customFieldType, String customFieldId, String customFieldValue) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkCustomFieldType("customFieldType", customFieldType)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("customFieldId", customFieldId)) != null) return msg;
		// The value must not be empty, and right 404 is checked only after all four parameter
		// checks.
		if((msg = ApiResponses.checkNotEmpty("customFieldValue", customFieldValue)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 404)) != null) return msg;
		// The value is written on the latest content of the requirement, so it belongs to the
		// current version and no new version is created.
		String contentId = ServiceLocator.getSelectEngine().getLatestContentId(requirementId);
		return ApiResponses.result(!customFieldType.equals("user") && !customFieldType.equals("usergroup")
				? ServiceLocator.getAttachmentManager().insertCustomFieldValue(customFieldType, Integer.parseInt(customFieldId), contentId, customFieldValue, false)
				: ServiceLocator.getAttachmentManager().insertCustomFieldValue(customFieldType, Integer.parseInt(customFieldId), contentId, customFieldValue, false));
	}

	/**
	 * Copy requirements into a folder
	 * @param httpSession the httpSession
	 * @param ids comma separated ids of the requirements
	 * @param names comma separated names of the copies
	 * @param parentFolderId the id of the destination folder
	 * @return the ids of the copies
	 */
	public static String copyRequirements(HttpSession httpSession, String ids, String names, String parentFolderId) {
		Vector vIds = CConversionUtils.delimitedStringToStringVector(ids, ",");
		// Names are split with an extra flag set to true. The ids-and-names check validates the
		// two lists together before copying starts.
		Vector vNames = CConversionUtils.delimitedStringToStringVector(names, ",", true);
		String msg = null;
		if((msg = ApiResponses.checkIdsAndNames("requirement", vIds, vNames)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("parentFolderId", parentFolderId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;
		Vector newIds = new Vector();
		for(int i = 0; i < vIds.size(); i++) {
			int reqId = Integer.parseInt((String)vIds.get(i));
			String name = (String)vNames.get(i);
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{STANDARD      }  ", "copying requirement " + reqId + " " + name + "...");
			// Each copy goes into the destination folder with folder type code 3. The first
			// non-positive result ends the call with that code, and copies already made remain.
			int newId = ItemCopier.copyRequirement(httpSession, (short) 4, reqId, name, (short) 3, Integer.parseInt(parentFolderId), true, true);
			if(newId <= 0) return ApiResponses.result(newId);
			newIds.add(Integer.valueOf(newId));
		}
		// The new ids are returned in the order of the source ids.
		return ApiResponses.formatIdList(newIds);
	}

	/**
	 * Replace the links of a requirement with other requirements
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param connectorIndex1 the connector of the requirement
	 * @param requirementId the id of the requirement
	 * @param connectorIndex2 the connector of the linked requirements
	 * @return the result
	 */					
	public static String linkRequirement(HttpSession httpSession, HttpServletRequest httpServletRequest,  String connectorIndex1, 
            	String requirementId, String connectorIndex2) {

		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 413)) != null) return msg;

		short conIndex1 = 0;
		if(connectorIndex1 != null && connectorIndex1.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex1",connectorIndex1);
			if(msg != null) return msg;
			conIndex1 = Short.parseShort(connectorIndex1);
		}
		
		short conIndex2 = 0;
		if(connectorIndex2 != null && connectorIndex2.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex2",connectorIndex2);
			if(msg != null) return msg;
			conIndex2 = Short.parseShort(connectorIndex2);
		}
		
		// The body is parsed as a list of integers naming the requirements to link.
		Vector vReturn = ApiResponses.parseIntegerList(ApiResponses.readBody(httpServletRequest));
		
		// remove the existing links in both directions
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByTwoIndexes("conn_index",""+conIndex1,"conn_index2",""+conIndex2,"table_req_req","requirement_id",requirementId);
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByTwoIndexes("conn_index2",""+conIndex1,"conn_index",""+conIndex2,"table_req_req","requirement_id2",requirementId);

		int returnCode = ServiceLocator.getAttachmentManager().linkRequirementRelationships(conIndex1, conIndex2, vReturn, requirementId);
		
		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		// The change is logged whatever linkRequirementRelationships returned.
		ServiceLocator.getAttachmentManager().insertChange("4",""+requirementId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"), "33", new PrefixedIdList((short) 4, vReturn).format());
		return ApiResponses.result(returnCode);
	}
	
	
	/**
	 * Update the SUTs linked to a requirement
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param connectorIndex the connector index
	 * @param requirementId the id of the requirement
	 * @return the result
	 */					
	public static String updateRequirementSuts(HttpSession httpSession, HttpServletRequest httpServletRequest,  String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 405)) != null) return msg;
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		// The old SUT links and the requested ids are compared to find the added and removed SUTs.
		// The links are still deleted and reinserted as a whole set.
		Vector linkedSutIds = AdminApiHandler.getOldTargets2(httpSession, (short) 4, (short) 11, requirementId, conIndex);
		Vector vAttrVector = AdminApiHandler.getRequestIds(httpServletRequest);		
		Vector sutIdsToAdd = AdminApiHandler.getAddedTargets2(linkedSutIds,vAttrVector);
		Vector sutIdsToRemove = AdminApiHandler.getRemovedTargets2(linkedSutIds,vAttrVector);
		
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index",""+ conIndex, "table_sut_req", "requirement_id", requirementId);
				
		int returnCode = ServiceLocator.getAttachmentManager().linkSutsToRequirement(conIndex,vAttrVector,requirementId);
		
		// update the status of the SUTs
		for (Integer sutId: (Vector<Integer>) sutIdsToAdd) {
			ItemStatusUpdater.updateStatus(sutId,true,l,""+httpSession.getAttribute("timetag_id"));
		}
		// A removed SUT is marked unlinked only when no requirement links to it any more, e.g. a
		// count of "2" leaves its status alone.
		for (Integer sutIdObject : (Vector<Integer>) sutIdsToRemove) {
			int sutId = sutIdObject;
			if(ServiceLocator.getSelectEngine().getLinkedRequirementCount(""+sutId).equals("0"))
				ItemStatusUpdater.updateStatus(sutId, false,l,""+httpSession.getAttribute("timetag_id"));
		}
		
		// Change entries for the requirement and the affected SUTs are written with code 11 and
		// the added and removed lists.
		AdminApiHandler.insertAllChanges2(httpSession, l, (short) 4, requirementId, (short) 11, vAttrVector, sutIdsToAdd, sutIdsToRemove, conIndex, (short) -1);
		
		return ApiResponses.result(returnCode);

	}

	/**
	 * Update the specifications linked to a requirement
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param connectorIndex the connector index
	 * @param requirementId the id of the requirement
	 * @return the result with the new coverage
	 */
	public static String updateRequirementSpecifications(HttpSession httpSession, HttpServletRequest httpServletRequest,  String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 406)) != null) return msg;
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		
		// Specification links exist only when specifications are in the lifecycle. Otherwise the
		// call ends before anything is read.
		if(!AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
			return ApiResponses.errorWithCode(-1, "operation not available (specifications are not enabled on this server)!");			
		}
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		Vector linkedSpecIds = AdminApiHandler.getOldTargets2(httpSession, (short) 4, (short) 5, requirementId, conIndex);
		Vector vAttrVector = AdminApiHandler.getRequestIds(httpServletRequest);
		Vector specIdsToAdd = AdminApiHandler.getAddedTargets2(linkedSpecIds,vAttrVector);
		Vector specIdsToRemove = AdminApiHandler.getRemovedTargets2(linkedSpecIds,vAttrVector);

		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index",""+ conIndex, "table_req_spec", "requirement_id", requirementId);
		
		int returnCode = ServiceLocator.getAttachmentManager().linkSpecificationsToRequirement(conIndex,vAttrVector,requirementId);		
		short coverage;
		// Type 1 connectors recompute coverage through the status update, while other types report
		// 100 with any link and 0 without.
		if (AppContext.requirementConnectorTypes[conIndex] == 1)
			coverage = RequirementFormatter.updateRequirementStatus(Integer.parseInt(requirementId), vAttrVector.size()>0, l,""+httpSession.getAttribute("timetag_id"));
		else
			coverage = vAttrVector.size()>0?(short) 100:(short) 0;
		
		AdminApiHandler.insertAllChanges2(httpSession, l, (short) 4, requirementId, (short) 5, vAttrVector, specIdsToAdd, specIdsToRemove, conIndex, (short) -1);
		// Failure and success responses both carry the coverage, and nbST carries the link return
		// code.
		if(returnCode<0) return "{\"result\":\"failure\",\"coverage\":" + coverage + ",\"nbST\":" + returnCode + "}";
		
		return "{\"result\":\"success\",\"coverage\":" + coverage + ",\"nbST\":" + returnCode + "}";
	}
	
	/**
	 * Update the tests linked to a requirement
	 * @param httpSession the httpSession
	 * @param httpServletRequest the request
	 * @param connectorIndex the connector index
	 * @param requirementId the id of the requirement
	 * @return the result with the new coverage
	 */					
	public static String updateRequirementTests(HttpSession httpSession, HttpServletRequest httpServletRequest,  String connectorIndex, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 411)) != null) return msg;
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		
		// The inverse guard: test links are edited only when specifications are not in the
		// lifecycle.
		if(AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
			return ApiResponses.errorWithCode(-1, "operation not available (specifications are enabled on this server)!");			
		}
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length()>0) {
			msg = ApiResponses.checkIdParameter("connectorIndex",connectorIndex);
			if(msg != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		Vector linkedTestIds = AdminApiHandler.getOldTargets2(httpSession, (short) 4, (short) 6, requirementId, conIndex);
									
		Vector vAttrVector = AdminApiHandler.getRequestIds(httpServletRequest);
		Vector testIdsToAdd = AdminApiHandler.getAddedTargets2(linkedTestIds,vAttrVector);
		Vector testIdsToRemove = AdminApiHandler.getRemovedTargets2(linkedTestIds,vAttrVector);

		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index",""+ conIndex, "table_req_test", "requirement_id", requirementId);
		
		int returnCode = ServiceLocator.getAttachmentManager().linkTestsToRequirement(conIndex,vAttrVector,requirementId);		
		short coverage;
		// Coverage follows the same type 1 versus 100/0 rule as for specifications.
		if (AppContext.requirementConnectorTypes[conIndex] == 1)
			coverage = RequirementFormatter.updateRequirementStatus(Integer.parseInt(requirementId), vAttrVector.size()>0, l,""+httpSession.getAttribute("timetag_id"));
		else
			coverage = vAttrVector.size()>0?(short) 100:(short) 0;
		
		AdminApiHandler.insertAllChanges2(httpSession, l, (short) 4, requirementId, (short) 6, vAttrVector, testIdsToAdd, testIdsToRemove, conIndex, (short) -1);
		if(returnCode<0) return "{\"result\":\"failure\",\"coverage\":" + coverage + ",\"nbST\":" + returnCode + "}";

		return "{\"result\":\"success\",\"coverage\":" + coverage + ",\"nbST\":" + returnCode + "}";
	}


	/***************************
	 * MOVE, PASTE, DRAG @ DROP*
	 ***************************/

	/**
	 * Move a group of requirements to another folder		
	 * @param httpSession the httpSession
	 * @param requirementId the ids of the requirements
	 * @param destParentFolderId the id of the destination folder
	 * @return the result
	 */					
	public static String moveRequirements(HttpSession httpSession, String requirementId, String destParentFolderId) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementId,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementId", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;

		int returnCode = -1;
		int reqId = -1;
		for(int i = 0; i<vRequirementIds.size(); i++) {
			reqId = Integer.parseInt((String)vRequirementIds.get(i));
			// Each requirement moves in list order. The first negative code stops the loop, and
			// requirements moved before it stay moved.
			returnCode = ServiceLocator.getThreadUtils().moveRequirementToFolder(""+reqId,destParentFolderId);
			if(returnCode < 0)
				return ApiResponses.result(returnCode);
		
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			// Every move records action "90" with a description of the destination folder.
			ServiceLocator.getAttachmentManager().insertChange("4", ""+reqId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"), "90", ExportScope.describeItem((short) 3,destParentFolderId));
		}
		// The result is the code of the last move.
		return ApiResponses.result(returnCode);
	}
	
	/**
	 * Reorder a group of requirements within a folder		
	 * @param httpSession the httpSession
	 * @param requirementId the ids of the requirements
	 * @param destParentFolderId the id of the destination folder
	 * @return the result
	 */					
	public static String reorderRequirements(HttpSession httpSession, String requirementId, String destParentFolderId) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementId,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementId", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 402)) != null) return msg;

		int returnCode = -1;
		int reqId = -1;
		for(int i = 0; i<vRequirementIds.size(); i++) {
			reqId = Integer.parseInt((String)vRequirementIds.get(i));
			// Uses the same folder move as moveRequirements but records no change entries.
			returnCode = ServiceLocator.getThreadUtils().moveRequirementToFolder(""+reqId,destParentFolderId);
			if(returnCode < 0)
				return ApiResponses.result(returnCode);
		}
		return ApiResponses.result(returnCode);
	}


	/***********
	 * DELETE *
	 ***********/

	/**
	 * Set the link status of a requirement to "1"
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the result
	 */					
	public static String deleteRequirements(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 403)) != null) return msg;
		// Writes "1" into the freeze status of table_req_int for this requirement, and only a
		// positive result records change action "94".
		int returnCode = ServiceLocator.getThreadUtils().updateFreezeStatus("table_req_int","requirement_id",requirementId,"1");

		if(returnCode>0) {
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("4",requirementId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"94","");
		}
		
		return ApiResponses.result(returnCode);
	}
		

	/**
	 * Set the link status of a requirement to "0"
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @return the result
	 */					
	public static String unlinkRequirements(HttpSession httpSession, String requirementId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 414)) != null) return msg;
		
		// Writes "0" into the same status, and a positive result records action "95".
		int returnCode = ServiceLocator.getThreadUtils().updateFreezeStatus("table_req_int", "requirement_id", requirementId, "0");

		if(returnCode>0) {
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("4",requirementId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"95","");
		}
		return ApiResponses.result(returnCode);
	}
	
	/**
	 * Update the links of a requirement (needs the ZENRANO_REG license)
	 * @param httpSession the httpSession
	 * @param requirementId the id of the requirement
	 * @param deleteFlag passed to the link update
	 * @param descString the description of the change
	 * @return the result
	 */					
	public static String addRequirementLinks(HttpSession httpSession, String requirementId, String deleteFlag, String descString) {
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// The operation requires the ZENRANO_REG plugin. Without it a localized forbidden response
		// is returned before the id or the right is checked.
		if(AppContext.enabledPlugins.get("ZENRANO_REG") == null) {
			return ApiResponses.forbidden(l.getTerm("error.title.Operation_forbidden_by_current_license"));
		}
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 415)) != null) return msg;
		
		// The node properties are updated first. Only when that succeeds and the status "2" is
		// written is action "96" recorded with the description.
		String resultStr = AdminApiHandler.updateNodeProperties(httpSession, (short) 4, requirementId, deleteFlag, descString); 
		
		if(ApiResponses.isSuccess(resultStr) && ServiceLocator.getThreadUtils().updateFreezeStatus("table_req_int","requirement_id",requirementId,"2") > 0) {
			Calendar calendar = CCalendarUtils.getTimezonedInstance();					
			ServiceLocator.getAttachmentManager().insertChange("4",requirementId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"96",descString);
		}
		// The result of the property update is returned whatever happened to the status write and
		// the change entry.
		return resultStr;
		
	}

	/**
	 * Needs the ZENRANO_REG license
	 * @param httpSession the http session
	 * @param requirementId the id of the requirement
	 * @return the result
	 */				
	public static String hardDeleteRequirements(HttpSession httpSession, String requirementId) {
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// The same plugin gate and right 415 apply, and the outcome is built entirely by
		// AdminApiHandler.
		if(AppContext.enabledPlugins.get("ZENRANO_REG") == null) {
			return ApiResponses.forbidden(l.getTerm("error.title.Operation_forbidden_by_current_license"));
		}
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("requirementId", requirementId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 415)) != null) return msg;
		
		String resultStr = AdminApiHandler.formatOperationResult(httpSession, (short) 4, requirementId); 
		return resultStr;
		
	}

	/**
	 * Remove requirements and move them to another folder
	 * @param httpSession the httpSession
	 * @param requirementIds the ids of the requirements
	 * @return the result
	 */					
	public static String deleteRequirementsPermanently(HttpSession httpSession, String requirementIds) {
		// Delegates with permanently set to true, so each requirement is also moved to the folder
		// AppContext.intSettingC.
		return removeRequirements(httpSession,requirementIds, true);
	}
	
	
	
	/**************************
	 * AUTOMATION INTEGRATION *
	 **************************/

	/**
	 * Remove all the links of some requirements
	 * @param httpSession the httpSession
	 * @param requirementIds comma separated ids of the requirements
	 * @param permanently if true the requirements are also moved to the folder AppContext.intSettingC
	 * @return the result
	 */					
	public static String removeRequirements(HttpSession httpSession, String requirementIds, boolean permanently) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		// Right 451 guards link removal.
		if((msg = ApiResponses.checkRight(httpSession, 451)) != null) return msg;

		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		// One timestamp serves every change entry written for the whole batch.
		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		
		// The connector index found here is used for the SUT, specification, test and inner link
		// deletions of each requirement.
		int sutConnectorIndex = RequirementFormatter.findIntegratedConnector();
		int returnCode = 0;
		for(int j = 0; j<vRequirementIds.size(); j++) {
			int reqId = Integer.parseInt((String)vRequirementIds.get(j));
			Vector vReqId = new Vector();
			vReqId.add(""+reqId);
			// The linked SUT ids are collected before their links are deleted, so their status can
			// be rechecked afterwards.
			NodeList sutNodes = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedSuts(sutConnectorIndex, vReqId)), "//object/@id");
			Vector<Integer> sutIds= new Vector<Integer>();
			for (int i=0; i<sutNodes.getLength(); i++) {
				sutIds.add(Integer.valueOf(Integer.parseInt(sutNodes.item(i).getNodeValue())));
			}

			ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index",""+ sutConnectorIndex, "table_sut_req", "requirement_id", ""+reqId);

			// update the status of the SUTs that are not linked anymore
			for (int sutId: sutIds) {
				boolean stillLinked = false;
				for(int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
					Vector vProvider = new Vector();
					vProvider.add(""+sutId);
					NodeList reqNodes = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getLinkedRequirements(i, vProvider, ""+httpSession.getAttribute("timetag_id"))), "list/object");
					Vector<Integer> reqIds= new Vector<Integer>();
					for (int j2=0; j2<reqNodes.getLength(); j2++) {
						reqIds.add(Integer.valueOf(Integer.parseInt(reqNodes.item(j2).getAttributes().getNamedItem("id").getNodeValue())));
					}
					if (reqIds.size() > 0) {
						stillLinked = true;
					}
					ServiceLocator.getAttachmentManager().insertChange("11",""+sutId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"30",
							l.getTerm("element.Connector") + "#" + i + ": " + (reqIds.size() == 0?l.getTerm("label.None"):new PrefixedIdList((short) 4, reqIds).format()));
				}				
				// A SUT that no connector still links is marked unlinked, e.g. remaining links on
				// connector 1 keep its status.
				if (!stillLinked) {
					ItemStatusUpdater.updateStatus(sutId, false, l,""+httpSession.getAttribute("timetag_id"));
				}
			}			

			// Specification or test links are deleted depending on the lifecycle setting, with
			// action "20" or "40" recording None.
			if(AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
				ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index",""+ sutConnectorIndex, "table_req_spec", "requirement_id", ""+reqId);
				ServiceLocator.getAttachmentManager().insertChange("4",""+reqId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"20",l.getTerm("label.None"));
			}
			else {
				ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index",""+ sutConnectorIndex, "table_req_test", "requirement_id", ""+reqId);
				ServiceLocator.getAttachmentManager().insertChange("4",""+reqId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"40",l.getTerm("label.None"));
			}
			
			// With no links left, the requirement's status is recomputed as not covered.
			RequirementFormatter.updateRequirementStatus(reqId, false, l,""+httpSession.getAttribute("timetag_id"));
			
			ServiceLocator.getSqlDeleteQueries().deleteRequirementInnerLinks(sutConnectorIndex, ""+reqId);
			
			// Only a permanent removal moves the requirement to AppContext.intSettingC. A failed
			// move stops the loop, and earlier requirements stay processed.
			if (permanently) {
				returnCode = ServiceLocator.getThreadUtils().moveRequirementToFolder(""+reqId,""+AppContext.intSettingC);
				
				if(returnCode < 0)
					return ApiResponses.result(returnCode);
			}
			
			// Every processed requirement records action "110", permanent or not.
			ServiceLocator.getAttachmentManager().insertChange("4",""+reqId, CCalendarUtils.calendarToString(calendar), ""+httpSession.getAttribute("user_id"),"110","");				
		}

		// Without permanent removal returnCode stays 0. With it, it is the last move's code.
		return ApiResponses.result(returnCode);
	}

	/**
	 * Unlink a bulk of requirements
	 * @param httpSession the httpSession
	 * @param requirementIds comma separated ids of the requirements
	 * @return the result
	 */					
	public static String unlinkRequirementsBatch(HttpSession httpSession, String requirementIds) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");

		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 451)) != null) return msg;

		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		int returnCode = ServiceLocator.getSqlDeleteQueries().unlinkRequirements(vRequirementIds);
		//Log it
		if(returnCode>=0) {
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChangesWithInfos("4", vRequirementIds, new Vector(), (CCalendarUtils.calendarToString(calendar)), ""+httpSession.getAttribute("user_id"),"110");				
		}
		return ApiResponses.result(returnCode);
	}

	/**
	 * Delete a bulk of requirements
	 * @param httpSession the httpSession
	 * @param requirementIds comma separated ids of the requirements
	 * @return the result
	 */					
	public static String deleteRequirementsBatch(HttpSession httpSession, String requirementIds) {
		Vector vRequirementIds = CConversionUtils.delimitedStringToStringVector(requirementIds,",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("requirementIds", vRequirementIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 451)) != null) return msg;
		// Deletion goes directly to the delete queries, and no change entries are written here.
		return ApiResponses.result(ServiceLocator.getSqlDeleteQueries().deleteRequirements(vRequirementIds));
	}
}
