/*
 * Serves asset endpoints as static methods that take the HTTP session, and sometimes the request
 * or id strings, and return a response string. That string is either JSON converted from
 * select-engine XML nodes or a body built by ApiResponses. Most handlers run in one order:
 * validate id parameters, check a numbered right or the administrator user id, call a service from
 * ServiceLocator, then record a change event of type "37" through the attachment manager. The
 * asset tree has a per-session cache under key "12" with a straight mode and a smart mode; the
 * smart mode trusts the cache only while hasChangesSince finds no change. Session attributes
 * user_id, localization, timetag_id and the team id vectors are read throughout, along with static
 * change-time maps on CServer.
 */
package com.zenrano.xapiserver;

import acme.CostUnits;
import acme.ExportScope;
import acme.AppContext;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.ShortSamples;
import acme.ConnectionRecovery;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * The class has no fields, and every method shown is static. All state lives in the HTTP session,
 * the services returned by ServiceLocator, and the static change-time maps on CServer.
 */
public class AssetApi implements
    PresetValues,
    ReportExportable,
    ShortSamples,
    IConstants,
    IConstantsStyle,
    IConstantsThread {

// =====  MISC  ==============================================================================================================================

    public static String getAssetTree(final HttpSession p_session, final String p_cache_mode, final String p_client_cache_date) {

        // Taken before the rights check so that each successful return path can log the full
        // elapsed time of the request.
        final long local_starting_time = CCalendarUtils.getCurrentTimeMillis();
        // Right 1400 gates the whole tree; a non-null value is a ready-made error response and is
        // passed back to the caller unchanged.
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkRight(p_session, 1400);

        if (local_error != null) {
            return local_error;
        }

        // The client cache date is epoch milliseconds. A missing or unparsable value (for example
        // "abc") leaves 0, which the smart mode treats as the client having no cache at all.
        long local_client_cache_date = 0;
        if (p_client_cache_date != null) {
            try {
                local_client_cache_date = Long.parseLong(p_client_cache_date);
            }
            catch (final Exception ex) {}
        }
        // Stays null until a cache hit. Any path that ends without returning a cached tree falls
        // through to the fresh build at the end of the method.
        String local_tree = null;

        // ---------------------------------------------------------------------------------
        // STRAIGHT MODE _ server caching
        // ---------------------------------------------------------------------------------
        // Return the server cache as is if there is one
        // ---------------------------------------------------------------------------------

        if ((p_cache_mode != null) && p_cache_mode.equalsIgnoreCase("true")) {

            // Straight mode ("true", case-insensitive) returns whatever the session cache holds,
            // whatever its age. If the cache is empty, the smart branch is skipped and control
            // goes straight to the fresh build.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the asset tree from the server cache...");
            // The cache key "12" is shared by getTreeCache2, getTreeCacheTime2,
            // updateTreeCacheTimeInMillis2 and insertTreeCache2 in this method, so all four
            // address the same cached tree.
            local_tree = AuthSessionUtils.getTreeCache2(p_session, null, "12");

            if (local_tree != null) {
                final long local_ending_time = CCalendarUtils.getCurrentTimeMillis();

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
                CTraceUtils.trace((short) 3,
                                  AppContext.logLevel,
                                  true,
                                  "{SERVER        }  ",
                                  "TIME TO RETURN STRAIGHT ASSET CACHE: " +
                                  CCalendarUtils.millisTimeToDurationString(local_ending_time - local_starting_time));
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
                // The cached string is returned as is, without being rebuilt or checked for
                // changes.
                return local_tree;
            }
        }

        // ---------------------------------------------------------------------------------
        // SMART MODE _ server caching
        // ---------------------------------------------------------------------------------
        // Return the server cache only if nothing changed since it was captured
        // ---------------------------------------------------------------------------------

        else if ((p_cache_mode != null) && p_cache_mode.equalsIgnoreCase("smart")) {

            // Smart mode ("smart", case-insensitive) runs two independent checks. The first is
            // against the client's own cache date, which can answer without sending any tree; the
            // second is against the server cache date.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Fetching the asset tree from the smart cache...");

            // Only a positive client date counts as a client-side cache; 0 from a missing or bad
            // parameter goes to the else branch.
            if (local_client_cache_date > 0) {

                // ---------------------------------------------------------------------------------
                // The client wants to know if there has been any change made since its last cache
                // ---------------------------------------------------------------------------------

                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "The client has a cache dated from " + CCalendarUtils.millisTimeToDateString(local_client_cache_date));
                // If nothing changed since the client's copy, an info response tells the client to
                // keep its own cache and the tree is not sent. If something changed, the method
                // goes on to the server-cache check.
                if (!hasChangesSince(p_session, local_client_cache_date)) {
                    return com.zenrano.xapiserver.ApiResponses.info("Please use cache client side (no changes have been detected since the cache date you provided");
                }
            } 
            else {

                // ---------------------------------------------------------------------------------
                // The client has no cached tree and is explicitely asking for a smart cache
                // ---------------------------------------------------------------------------------

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "The client has no cache -> elligible to cache server-side");
            }

            // A time of 0 or less fails the check below, so the cache is ignored and a fresh tree
            // is built.
            final long local_server_cache_date = AuthSessionUtils.getTreeCacheTime2(p_session, null, "12");

            // ---------------------------------------------------------------------------------
            // DEBUG
            // ---------------------------------------------------------------------------------

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- now (UTC)        = " + CCalendarUtils.getCurrentTimeUTC());
            // Both values are logged in UTC, matching the UTC time with which the cache is
            // inserted and refreshed.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(local_server_cache_date));

            // ---------------------------------------------------------------------------------
            // If the time of the last cache insert is greater than 0 and we haven't found any
            // change in between that time and now, we just need to retrieve the cache
            // ---------------------------------------------------------------------------------

            if ((local_server_cache_date > 0) && !hasChangesSince(p_session, local_server_cache_date)) {

                // ---------------------------------------------------------------------------------
                // If there's a cache, we can return it
                // Otherwise, we will simply fall back on the general retrieval technique below
                // ---------------------------------------------------------------------------------

                if (local_tree == null) {
                    local_tree = AuthSessionUtils.getTreeCache2(p_session, null, "12");
                }

                // A positive cache time with no stored tree is still possible; in that case the
                // method falls back to the fresh build rather than returning null.
                if (local_tree != null) {
                    final long local_ending_time = CCalendarUtils.getCurrentTimeMillis();

                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
                    CTraceUtils.trace((short) 3,
                                      AppContext.logLevel,
                                      true,
                                      "{SERVER        }  ",
                                      "TIME TO RETURN SMART ASSET CACHE: " +
                                      CCalendarUtils.millisTimeToDurationString(local_ending_time - local_starting_time));
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

                    // ---------------------------------------------------------------------------------
                    // Make the cache date more recent
                    // ---------------------------------------------------------------------------------

                    final long local_current_time = CCalendarUtils.getCurrentTimeMillisUTC();
                    // Moving the cache time forward to now is valid because no change was found
                    // between the old cache time and now. For example, a cache from 1000 checked
                    // at 5000 becomes dated 5000, so the next smart check only looks at changes
                    // after 5000. A failed update is only logged, and the tree is still returned.
                    if (AuthSessionUtils.updateTreeCacheTimeInMillis2(p_session, "12", local_current_time)) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Updated the cache time to " + CCalendarUtils.millisTimeToCalendar(local_current_time));
                    } 
                    else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Couldn't update the cache time!");
                    }
                    return local_tree;
                }
            }
        }

        // ---------------------------------------------------------------------------------
        // NO MODE (or no usable cache)
        // ---------------------------------------------------------------------------------
        // Build a fresh tree
        // ---------------------------------------------------------------------------------

        local_tree = ServiceLocator.getSpecificationTreeBuilder().getAssetTree(p_session);

        // ---------------------------------------------------------------------------------
        // Put a cache on the asset tree for that session
        // ---------------------------------------------------------------------------------

        AuthSessionUtils.insertTreeCache2(p_session, "12", CCalendarUtils.getCurrentTimeMillisUTC(), local_tree);

        // Reached when the mode is absent or unrecognised, when straight mode finds no cache, or
        // when smart mode finds changes or no usable cache. The tree built above has just replaced
        // the session cache with the current UTC time, so later smart checks measure changes from
        // this moment.
        final long local_ending_time = CCalendarUtils.getCurrentTimeMillis();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");
        CTraceUtils.trace((short) 3, AppContext.logLevel,  true, "{SERVER        }  ", "TIME TO RETURN FRESH ASSET TREE: " + CCalendarUtils.millisTimeToDurationString(local_ending_time - local_starting_time));
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "-------------------------------------------");

        // The freshly built tree is returned even if the cache insert above did not succeed, since
        // its result is not checked.
        return local_tree;
    }

    /**
     * Decides whether anything a tree captured at p_elapsed_time depends on has changed since. It
     * tests three sources in order, each consulted only while nothing has been found yet: change
     * records on leaf type "37" counted by the select engine, the structure change time stored for
     * tree 12, and the access-rights change time of the user's first team. It returns true as soon
     * as any one of them is later than the given time.
     */
    private static boolean hasChangesSince(HttpSession p_session, long p_elapsed_time) {

        boolean local_change_has_been_made = false;

        // ---------------------------------------------------------------------------------
        // Check if leaf types had changes since
        // ---------------------------------------------------------------------------------

        final Vector local_types = new Vector();
        // A single type code is passed. It is the same "37" used when this class records asset
        // change events, so every move, mark, delete, create and update shows up in this count.
        local_types.add("37");

        // The count comes back as a string, and anything other than exactly "0" counts as a
        // change. The time is passed as a date string converted from the millisecond value.
        local_change_has_been_made = !ServiceLocator.getSelectEngine().countChangesSince(
            local_types, CCalendarUtils.millisTimeToDateString(p_elapsed_time)).equals("0");

        if (local_change_has_been_made) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on leaves");
        } 
        else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on leaves");

            // ---------------------------------------------------------------------------------
            // Check if the tree structure changed since
            // ---------------------------------------------------------------------------------

            long local_last_time = 0;
            // The key is cast to short, so it is autoboxed to a Short. A missing entry (unboxing
            // null) or a value of another type throws, is caught, and leaves 0, which counts as no
            // structure change.
            try {
                local_last_time = (Long) CServer.treeStructureLastChanges.get((short) 12);
            } 
            catch (final Exception ex) {}

            // The comparison is strict. For example, with a cache from 5000 and a structure change
            // at 6000, the cache is stale; a change stamped exactly 5000 is not counted.
            if (p_elapsed_time < local_last_time) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on tree structure");
                local_change_has_been_made = true;
            } 
            else {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on tree structure");
            }
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> Changes occurred since the cache was captured: " + local_change_has_been_made);

        // ---------------------------------------------------------------------------------
        // In last resort, test if the access rights of the user's first team had changed
        // ---------------------------------------------------------------------------------

        if (!local_change_has_been_made) {

            // Filtered team ids take priority; the full team id list is used when the filtered one
            // is absent or empty. The next line needs a non-empty vector of Integer, and only its
            // first id is consulted.
            Vector local_ids = (Vector) p_session.getAttribute("filtered_team_ids");
            if ((local_ids == null) || local_ids.isEmpty()) {
                local_ids = (Vector) p_session.getAttribute("team_ids");
            }

            final int local_team_id = (Integer) local_ids.get(0);
            long local_last_time = 0;
            try {
                // The key is the int team id autoboxed to Integer; a missing entry falls back to 0
                // through the caught exception, as with the structure map.
                local_last_time = (Long) CServer.lastAccessRightsChanges.get(local_team_id);
            } 
            catch (final Exception ex) {}

            // A time of 0, meaning no recorded rights change, never counts even though any cache
            // time would exceed it. Otherwise the same strict comparison as for the structure
            // applies.
            if ((local_last_time > 0) && (p_elapsed_time < local_last_time)) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> change(s) detected on access rights");
                local_change_has_been_made = true;
            } 
            else {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", ">>> no change detected on access rights");
            }
        }

        if (local_change_has_been_made) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Changes occurred since the cache was captured");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
        } 
        else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "No change detected");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "-----------------------------------------------------------------------------");
        }
        // Callers treat true as "the cache may not be used"; getAssetTree calls this once for the
        // client date and once for the server cache date.
        return local_change_has_been_made;
    }

    /**
     * Returns the select engine's XML tree for the session as is, with no rights check, cache or
     * JSON conversion, unlike getAssetTree.
     */
    public static String getAssetTreeXml(final HttpSession p_session) {
        return ServiceLocator.getSelectEngine().getSessionAssetTree(p_session);
    }

    /**
     * Builds the tree node for the session's localization and converts it to JSON; like the XML
     * variant, it does no rights check and uses no cache.
     */
    public static String getAssetTreeJson(final HttpSession p_session) {
        return CConversionUtils.xmlToJson(
            ServiceLocator.getSelectEngine().getAssetTreeNode((CLocalization) p_session.getAttribute("localization")));
    }

    /**
     * The administrator test compares the session user_id, turned into a string, with "10"; a
     * missing attribute becomes "null" and is refused. Body fields are read by position: 0 is the
     * name and 1 is the description.
     */
    public static String createAssetType(final HttpSession p_session, final HttpServletRequest p_request) {
        if (!("" + p_session.getAttribute("user_id")).equals("10")) {
            return com.zenrano.xapiserver.ApiResponses.forbidden("Only the administrator can create asset types");
        }

        final String local_payload = com.zenrano.xapiserver.ApiResponses.readBody(p_request);
        final String local_name = com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 0);
        final String local_description = com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 1);

        final int local_result = ServiceLocator.getAttachmentManager().insertAssetType(local_name, local_description);
        // Asset types are reloaded right after the insert so the select engine sees the new type
        // on later reads. This runs whatever result the insert returned.
        ServiceLocator.getSelectEngine().reloadAssetTypes();
        // Wraps the raw insert result with intResponse, while the update and delete handlers wrap
        // theirs with result.
        return com.zenrano.xapiserver.ApiResponses.intResponse(local_result);
    }

    public static String updateAssetType(final HttpSession p_session,
                                         final HttpServletRequest p_request,
                                         final String typeId) {
        // The id is validated before the administrator check, so a malformed id gets a parameter
        // error even for a user who could not update anyway.
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("typeId", typeId);
        if (local_error != null) {
            return local_error;
        }
        if (!("" + p_session.getAttribute("user_id")).equals("10")) {
            return com.zenrano.xapiserver.ApiResponses.forbidden("Only the administrator can update asset types");
        }

        final String local_payload = com.zenrano.xapiserver.ApiResponses.readBody(p_request);
        final String local_name = com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 0);
        final String local_description = com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 1);

        // Uses the same positional body layout as createAssetType, name at 0 and description at 1,
        // applied to the existing typeId.
        final int local_result = ServiceLocator.getThreadUtils().updateAssetTypeDetails(typeId, local_name, local_description);
        // Reloaded after every update attempt, like create and delete, so the cached types track
        // the table.
        ServiceLocator.getSelectEngine().reloadAssetTypes();
        return com.zenrano.xapiserver.ApiResponses.result(local_result);
    }

    public static String deleteAssetType(final HttpSession p_session, final String typeId) {
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("typeId", typeId);
        if (local_error != null) {
            return local_error;
        }
        if (!("" + p_session.getAttribute("user_id")).equals("10")) {
            return com.zenrano.xapiserver.ApiResponses.forbidden("Only the administrator can delete asset types");
        }

        // Deletion goes straight to the delete query service, and the types are reloaded
        // afterwards whatever the result was.
        final int local_result = ServiceLocator.getSqlDeleteQueries().deleteAssetType(typeId);
        ServiceLocator.getSelectEngine().reloadAssetTypes();
        return com.zenrano.xapiserver.ApiResponses.result(local_result);
    }

    public static String listAssetTypes(final HttpSession p_session) {
        // Lists types in the session's localization with no rights or administrator check.
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAssetTypesNode(
            (CLocalization) p_session.getAttribute("localization")));
    }

// =====  ATTRIBUTES  ========================================================================================================================

    public static String getAssetJson(final HttpSession p_session, final String assetId) {
        // Every read handler below validates its id first and returns the parameter error
        // unchanged when it fails.
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("assetId", assetId);
        if (local_error != null) {
            return local_error;
        }
        // The node is read for the session's timetag_id; a missing attribute is passed as the
        // string "null". updateAsset also calls this method to obtain the asset's current state.
        final Node local_node = ServiceLocator.getSelectEngine().getAssetNode(
            assetId, (CLocalization) p_session.getAttribute("localization"), "" + p_session.getAttribute("timetag_id"));
        if (local_node == null) {
            return com.zenrano.xapiserver.ApiResponses.error("error fetching data");
        }
        return CConversionUtils.xmlToJson(local_node);
    }

    /**
     * Unlike getAssetJson, a revision read does not depend on the session's timetag; both the
     * asset id and the revision must pass the id check.
     */
    public static String getAssetRevisionJson(final HttpSession p_session, final String assetId, final String revision) {
        final String local_asset_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("assetId", assetId);
        if (local_asset_error != null) {
            return local_asset_error;
        }
        final String local_revision_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("revision", revision);
        if (local_revision_error != null) {
            return local_revision_error;
        }
        final Node local_node = ServiceLocator.getSelectEngine().getAssetRevisionNode(
            assetId, revision, (CLocalization) p_session.getAttribute("localization"));
        if (local_node == null) {
            // A null node is reported as not found rather than converted, since conversion needs a
            // node.
            return com.zenrano.xapiserver.ApiResponses.error("item not found!");
        }
        return CConversionUtils.xmlToJson(local_node);
    }

    public static String getAssetDescription(final HttpSession p_session, final String assetId) {
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("assetId", assetId);
        if (local_error != null) {
            return local_error;
        }
        // The description is returned exactly as the select engine gives it, without JSON
        // conversion.
        return ServiceLocator.getSelectEngine().getAssetDescription(assetId, (CLocalization) p_session.getAttribute("localization"));
    }

    public static String getAssetHistoryJson(final HttpSession p_session, final String assetId) {
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("assetId", assetId);
        if (local_error != null) {
            return local_error;
        }
        // History is read without the session's localization, so the result does not vary with the
        // user's language.
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAssetHistoryNode(assetId));
    }

    public static String getAssetAttributesJson(final HttpSession p_session, final String assetId) {
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("assetId", assetId);
        if (local_error != null) {
            return local_error;
        }
        // Attributes are looked up under type "37", the same type code used for asset change
        // events and leaf change counts.
        return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAttributesNode(
            "37", assetId, (CLocalization) p_session.getAttribute("localization")));
    }


// =====  TREE  ==============================================================================================================================

    public static String moveAssets(final HttpSession p_session,
                                    final String assetId,
                                    final String destParentFolderId) {

        // assetId may hold several comma-separated ids; all of them must pass the integer-list
        // check, and the destination must pass the id check, before right 1402 is tested.
        final Vector local_asset_ids = CConversionUtils.delimitedStringToStringVector(assetId, ",");
        final String local_asset_error = com.zenrano.xapiserver.ApiResponses.checkIntegerList("assetId", local_asset_ids);
        if (local_asset_error != null) {
            return local_asset_error;
        }
        final String local_destination_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
        if (local_destination_error != null) {
            return local_destination_error;
        }
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkRight(p_session, 1402);
        if (local_error != null) {
            return local_error;
        }

        // ---------------------------------------------------------------------------------
        // Move each asset to the destination folder
        // ---------------------------------------------------------------------------------

        int local_id_asset = -1;
        // Holds the status of the latest move. It stays -1 only if the loop never runs.
        int local_status = -1;

        // Each asset is moved and then gets its own change event. The first negative status
        // returns at once, and the code does not undo moves already made for earlier ids.
        for (int local_i = 0; local_i < local_asset_ids.size(); local_i++) {
            // Parsing and then turning the id back into a string normalises it; for example "007"
            // is passed on as "7".
            local_id_asset = Integer.parseInt((String) local_asset_ids.get(local_i));

            local_status = ServiceLocator.getThreadUtils().moveAssetToFolder("" + local_id_asset, destParentFolderId);
            if (local_status < 0) {
                return com.zenrano.xapiserver.ApiResponses.result(local_status);
            }

            // ---------------------------------------------------------------------------------
            // Record inside an event
            // ---------------------------------------------------------------------------------

            final Calendar local_event_time = CCalendarUtils.getTimezonedInstance();

            // Event action "90" on type "37", whose detail text describes the destination folder
            // through ExportScope.describeItem with kind 3.
            ServiceLocator.getAttachmentManager().insertChange(
                "37",
                "" + local_id_asset,
                CCalendarUtils.calendarToString(local_event_time),
                "" + p_session.getAttribute("user_id"),
                "90",
                ExportScope.describeItem((short) 3, destParentFolderId));
        }
        // Success is judged by the status of the last asset moved, since every earlier failure has
        // already returned.
        return com.zenrano.xapiserver.ApiResponses.result(local_status);
    }

    public static String markAssetsModified(final HttpSession p_session, final String assetIds) {
        // Always asks for validation, so the assets are moved to the recycle bin folder before
        // their events are recorded.
        return markAssetsChanged(p_session, assetIds, true);
    }

    /**
     * Right 1405 is the same one deleteAssets requires. The ids are validated as a comma-separated
     * integer list before the right is checked.
     */
    public static String markAssetsChanged(final HttpSession p_session, final String assetIds, final boolean p_validate) {
        final Vector local_asset_ids = CConversionUtils.delimitedStringToStringVector(assetIds, ",");
        final String local_asset_error = com.zenrano.xapiserver.ApiResponses.checkIntegerList("assetIds", local_asset_ids);
        if (local_asset_error != null) {
            return local_asset_error;
        }
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkRight(p_session, 1405);
        if (local_error != null) {
            return local_error;
        }

        final CLocalization local_localization = (CLocalization) p_session.getAttribute("localization");
        int local_status = 0;

        // ---------------------------------------------------------------------------------
        // Move each asset to the trash folder if requested
        // ---------------------------------------------------------------------------------

        final Calendar local_event_time = CCalendarUtils.getTimezonedInstance();
        int local_id_asset = -1;

        for (int local_i = 0; local_i < local_asset_ids.size(); local_i++) {
            local_id_asset = Integer.parseInt((String) local_asset_ids.get(local_i));

            // Only when p_validate is true is each asset moved to the recycle bin folder
            // configured on AppContext; the first negative status returns at once. Otherwise
            // nothing is moved and the status stays 0.
            if (p_validate) {
                local_status = ServiceLocator.getThreadUtils().moveAssetToFolder("" + local_id_asset, "" + AppContext.assetRecycleBinFolderId);
                if (local_status < 0) {
                    return com.zenrano.xapiserver.ApiResponses.result(local_status);
                }
            }

            // --- record the event -------------------------------------------------------

            ServiceLocator.getAttachmentManager().insertChange(
                "37", "" + local_id_asset,
                CCalendarUtils.calendarToString(local_event_time),
                "" + p_session.getAttribute("user_id"),
                "110", "");
        }
        // Reports 0 when nothing was moved, otherwise the status of the last move.
        return com.zenrano.xapiserver.ApiResponses.result(local_status);
    }

    /**
     * Shares right 1405 with markAssetsChanged; the whole id vector is deleted in one call rather
     * than id by id.
     */
    public static String deleteAssets(final HttpSession p_session, final String assetIds) {
        final Vector local_asset_ids = CConversionUtils.delimitedStringToStringVector(assetIds, ",");
        final String local_asset_error = com.zenrano.xapiserver.ApiResponses.checkIntegerList("assetIds", local_asset_ids);
        if (local_asset_error != null) {
            return local_asset_error;
        }
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkRight(p_session, 1405);
        if (local_error != null) {
            return local_error;
        }

        // ---------------------------------------------------------------------------------
        // Delete the assets
        // ---------------------------------------------------------------------------------

        final CLocalization local_localization = (CLocalization) p_session.getAttribute("localization");
        // The batch delete returns a single status for the whole vector.
        final int local_status = ServiceLocator.getSqlDeleteQueries().deleteAssets(local_asset_ids);
        // Passed as the per-item info list, so the recorded events carry no extra detail.
        final Vector local_empty_ids = new Vector();

        // ---------------------------------------------------------------------------------
        // Record an event
        // ---------------------------------------------------------------------------------

        if (local_status >= 0) {
            final Calendar local_event_time = CCalendarUtils.getTimezonedInstance();
            ServiceLocator.getAttachmentManager().insertChangesWithInfos("37", local_asset_ids, local_empty_ids,
                                             CCalendarUtils.calendarToString(local_event_time),
                                             "" + p_session.getAttribute("user_id"), "110");
        }
        return com.zenrano.xapiserver.ApiResponses.result(local_status);
    }

// =====  CRUD  ==============================================================================================================================

    public static String createAsset(final HttpSession p_session,
                                     final HttpServletRequest p_request,
                                     final String parentFolderId) {

        // The parent folder is validated before right 1402, the same right moveAssets requires.
        final String local_folder_error = com.zenrano.xapiserver.ApiResponses.checkIdParameter("parentFolderId", parentFolderId);

        if (local_folder_error != null) {
            return local_folder_error;
        }
        final String local_function_error = com.zenrano.xapiserver.ApiResponses.checkRight(p_session, 1402);
        if (local_function_error != null) {
            return local_function_error;
        }

        final CLocalization local_localization = (CLocalization) p_session.getAttribute("localization");
        // Body fields are read by position: 0 name, 1 cost unit label looked up in the session's
        // localization, 2 quantity, 3 currency code, 4 free-text comments.
        final String local_payload = com.zenrano.xapiserver.ApiResponses.readBody(p_request);
        final String local_name = com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 0);
        final int local_cost_unit_id = CostUnits.findCostUnitKey(com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 1), (CLocalization) p_session.getAttribute("localization"));
        // A quantity that does not parse as an int is replaced by 0 instead of failing the
        // request.
        int local_quantity = 0;
        try {
            local_quantity = com.zenrano.xapiserver.ApiResponses.getIntFieldValue(local_payload, 2);
        } 
        catch (final NumberFormatException ex) {}

        final short local_currency_id = CostUnits.parseCostUnit(com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 3));
        final String local_comments = com.zenrano.xapiserver.ApiResponses.getTextFieldValue(local_payload, 4);

        // ---------------------------------------------------------------------------------
        // Check if duplicate exists
        // ---------------------------------------------------------------------------------

        if (ServiceLocator.getSelectEngine().countRowsByTwoFields("table_asset", "asset_name", local_name, "folder_id", "" + parentFolderId) > 0) {
            // The duplicate check matches the same asset name within the same folder only, so
            // equal names in different folders are allowed.
            return com.zenrano.xapiserver.ApiResponses.error(local_localization.getTerm("error.content.Item_already_exists"));
        }

        // ---------------------------------------------------------------------------------
        // Insert
        // ---------------------------------------------------------------------------------

        final int local_asset_id = ServiceLocator.getAttachmentManager().insertAsset("" + parentFolderId, local_name);
        if (local_asset_id <= 0) {
            return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_asset_id, "Couldn't create the asset");
        }

        final int local_asset_content_id = ServiceLocator.getAttachmentManager().insertAssetContent("" + local_asset_id, "" + local_cost_unit_id, local_comments, "" + local_quantity, "" + local_currency_id, "1");
        if (local_asset_content_id <= 0) {
            return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_asset_content_id, "Couldn't create the asset content");
        }

        // The new content is linked to timetag "10"; this link is what getAssetJson later reads
        // through the session's timetag_id.
        final int local_link_status = ServiceLocator.getAttachmentManager().linkAsset(
            "" + local_asset_content_id, "10");
        if (local_link_status <= 0) {
            return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_link_status, "Couldn't associate timetag");
        }

        // ---------------------------------------------------------------------------------
        // Record an event
        // ---------------------------------------------------------------------------------

        final Calendar local_event_time = CCalendarUtils.getTimezonedInstance();

        // Event action "1" on type "37"; the detail joins ExportScope's description of the new
        // asset id with its name.
        ServiceLocator.getAttachmentManager().insertChange(
            "37",
            "" + local_asset_id,
            CCalendarUtils.calendarToString(local_event_time),
            "" + p_session.getAttribute("user_id"),
            "1",
            ExportScope.describeItem((short) 37, local_asset_id) + " " + local_name);

        // The response is assembled by hand; parentFolderId is inserted unquoted as a JSON number,
        // which relies on it having passed the id check above.
        return "{\"result\":\"success\",\"id\":" + local_asset_id + ",\"parentFolderId\":" + parentFolderId + "}";
    }

    public static String updateAsset(final HttpSession p_session, final HttpServletRequest p_request) {
        // Right 1403 is checked first. The asset id is then read from field 0 of the body instead
        // of from a path parameter.
        final String local_error = com.zenrano.xapiserver.ApiResponses.checkRight(p_session, 1403);
        if (local_error != null) {
            return local_error;
        }

        final CLocalization local_localization = (CLocalization) p_session.getAttribute("localization");
        int local_status = -1;

        // ---------------------------------------------------------------------------------
        // Retrieve the asset ID
        // ---------------------------------------------------------------------------------

        final String local_payload = com.zenrano.xapiserver.ApiResponses.readBody(p_request);
        // A negative id is refused here; a value that is not an integer is not caught, so its
        // exception leaves this method.
        final int local_asset_id = com.zenrano.xapiserver.ApiResponses.getIntFieldValue(local_payload, 0);
        if (local_asset_id < 0) {
            return com.zenrano.xapiserver.ApiResponses.error("Couldn't retrieve asset id");
        }

        // The current state is fetched through getAssetJson, which gives the old and new payloads
        // the same positional layout for the comparisons below.
        final String local_old_payload = getAssetJson(p_session, "" + local_asset_id);
        final Hashtable local_h_old_names_and_values = com.zenrano.xapiserver.ApiResponses.parseNamesAndValues(local_old_payload);
        if (local_h_old_names_and_values == null) {
            return com.zenrano.xapiserver.ApiResponses.error("Wrong format in old names and values");
        }

        // Both payloads must parse into name and value tables; either failing returns an error
        // before anything is written.
        final Hashtable local_h_new_names_and_values = com.zenrano.xapiserver.ApiResponses.parseNamesAndValues(local_payload);
        if (local_h_new_names_and_values == null) {
            return com.zenrano.xapiserver.ApiResponses.error("Wrong format in new names and values");
        }

        // ---------------------------------------------------------------------------------
        // Update the name
        // ---------------------------------------------------------------------------------

        if (!com.zenrano.xapiserver.ApiResponses.getFieldValue(local_old_payload, 1).equals(
            com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 1))) {
            // The rename runs only when field 1 differs between the old and new payloads, and it
            // happens before any new version is added.
            local_status = ServiceLocator.getThreadUtils().updateAssetName("" + local_asset_id,
                                                            com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 1));
            if (local_status < 0) {
                return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_status, "Couldn't rename the asset");
            }
        }

        // ---------------------------------------------------------------------------------
        // Update the other fields
        // Proceed to a new version if any of the attributes do not match
        // ---------------------------------------------------------------------------------

        if (!com.zenrano.xapiserver.ApiResponses.sameNamesAndValues(local_h_old_names_and_values, local_h_new_names_and_values)) {

            // Defaults to 1 when the latest version cannot be parsed, making the new version 2.
            // For example, a latest version of "3" produces content version "4".
            int local_latest_version = 1;
            try {
                local_latest_version = Integer.parseInt(ServiceLocator.getSelectEngine().getLatestVersion("" + local_asset_id));
            } 
            catch (final NumberFormatException ex) {}

            // Field positions are shifted by one from createAsset because field 0 holds the id: 2
            // cost unit label, 3 quantity, 4 currency, 5 comments.
            final int local_asset_cost_unit_id = CostUnits.findCostUnitKey(com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 2), local_localization);

            int local_quantity = 0;
            try {
                local_quantity = com.zenrano.xapiserver.ApiResponses.getIntFieldValue(local_payload, 3);
            } 
            catch (final NumberFormatException ex) {}

            final short local_currency_id = CostUnits.parseCostUnit(com.zenrano.xapiserver.ApiResponses.getFieldValue(local_payload, 4));
            final String local_comments = com.zenrano.xapiserver.ApiResponses.getTextFieldValue(local_payload, 5);

            final int local_asset_content_id = ServiceLocator.getAttachmentManager().insertAssetContent("" + local_asset_id, "" + local_asset_cost_unit_id, local_comments, "" + local_quantity, "" + local_currency_id, "" + (local_latest_version + 1));
            // Only a negative content id is treated as a failure here, while createAsset also
            // rejects 0.
            if (local_asset_content_id < 0) {
                return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_asset_content_id, "Couldn't add a new version on the asset");
            }

            // Moves the asset's timetag onto the new content row so that reads through the timetag
            // return this version; a result of 0 or less fails.
            final int local_link_status = ServiceLocator.getAttachmentManager().moveAssetTimetag("" + local_asset_id, "" + local_asset_content_id);
            if (local_link_status <= 0) {
                return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_link_status, "Couldn't associate LATEST");
            }

            // ---------------------------------------------------------------------------------
            // Insert any change on the asset
            // ---------------------------------------------------------------------------------

            final int local_inserted_changes = ConnectionRecovery.recordFieldChanges(local_h_old_names_and_values,
                                                                          local_h_new_names_and_values,
                                                                          CCalendarUtils.getTimezonedInstance(),
                                                                          "37",
                                                                          "" + local_asset_id,
                                                                          "" + p_session.getAttribute("user_id"),
                                                                          (CLocalization) p_session.getAttribute("localization"));

            // Field-level change records are written only when a new version was created; a
            // negative count is returned as an error with that code.
            if (local_inserted_changes < 0) {
                return com.zenrano.xapiserver.ApiResponses.errorWithCode(local_inserted_changes,
                                                            "Couldn't insert changes on the asset");
            }
        }

        // Success is also reported when nothing differed and so no rename, version or change
        // record was written.
        return com.zenrano.xapiserver.ApiResponses.successResponse();
    }
}
