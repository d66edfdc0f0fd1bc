/*
 * Handles logins and session setup for the HTTP API. It also covers per-team tree caches, plugin
 * license checks, loading of access rights and a store of pending asynchronous requests. A login
 * enters through authenticateUser2 or authenticateBearerToken. These check the account, call
 * checkLicense and create the HttpSession. They then fill it in a fixed order (localization,
 * credentials, team ids, action rights, third-party engines), because later steps read attributes
 * that earlier ones write. State lives outside the class: tree caches, used tokens and the
 * async-context store are static fields of CServer, license results go to
 * AppContext.enabledPlugins and invalidPlugins, and per-user data sits in session attributes such
 * as user_id, team_ids and filtered_team_ids. Replies are JSON strings built by concatenation, and
 * several helpers return null for success and a failure JSON otherwise.
 */
package com.zenrano.xapiserver;

import acme.PresetValues;
import acme.VersionOneEngine;
import acme.JiraRequirementEngine;
import acme.ClearQuestEngine;
import acme.RedmineBugTracker;
import acme.ReportExportable;
import acme.AbstractIssueReport;
import acme.VersionOneRequirements;
import acme.AppContext;
import acme.ServiceLocator;
import acme.EmailBuilderThread2;
import acme.RequirementEngine;
import acme.GitLabIssueEngine;
import acme.BugzillaEngine;
import acme.TracQueryEngine;
import acme.YouTrackEngine;
import acme.GitLabRequirementEngine;
import acme.JiraRestEngine;
import acme.JiraRestEngine2;
import acme.RedmineRequirementEngine;
import acme.JiraRest64Requirements;
import acme.ConnectionRecovery;
import acme.MantisRestEngine;
import acme.ShortSamples;
import acme.PasswordHash;
import acme.LicenseRecord;
import acme.LicenseProperties;
import acme.RightsProfile;
import acme.ByteConverter;

import com.zenrano.xcommon.CGlobals;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.conf_properties.CUserPreferencesConfProperties;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CLocalizationUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every method here is static and no instance state exists. Results are read from or written to
 * CServer and AppContext static fields and to HttpSession attributes, so callers share them across
 * requests.
 */
public class AuthSessionUtils implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

    // a tree cache key is "<objectType>" or "<objectType>_<suffix>"
    private static String describeTreeKey(String elementId) {
        String elementName = "";
        String elementProcessId = elementId;
        String elementProcessValue = "";
        // Only an underscore after the first character splits the key. A key starting with '_'
        // keeps marker at 0 and is parsed whole, which throws NumberFormatException. Example:
        // "5_12" gives marker 1, the type part "5" and the suffix "12".
        int marker = elementId.indexOf('_');
        if (marker > 0) {
            elementProcessId = elementId.substring(0, marker);
        }

        // The type part must parse as a short. Any NumberFormatException propagates, and the cache
        // methods call this before their own try blocks, so a malformed key fails the whole call
        // rather than returning a miss.
        String name = ConnectionRecovery.getObjectTypeName(Short.parseShort(elementProcessId));

        elementName = name.toUpperCase();
        if (marker > 0) {
            elementProcessValue = elementId.substring(marker + 1);
            // Example: "5_12" yields the upper-cased name of object type 5 followed by " [12]",
            // while a plain "5" yields the name alone. The result is only used for traces.
            elementName += " [" + elementProcessValue + "]";
        }

        return elementName;
    }

    /**
     * Returns the cached tree text for elementId under the session's current team, or null on any
     * miss. getTreeCacheTime2 gives the matching timestamp, insertTreeCache2 fills both, and
     * deleteTreeCachesForTeam2 clears a team, so all four must resolve the same team for an entry
     * to be found again.
     */
    public static String getTreeCache2(HttpSession session, String type, String elementId) {
        String elementName = describeTreeKey(elementId);

        // The trace shows the readable form of the key; the lookup itself uses the raw elementId.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "getTreeCache(" + elementName + ")");

        // When AppContext.isNotDefaultThread() is true the cache is bypassed and the call reports
        // a miss, so such calls never read shared cache state.
        if (AppContext.isNotDefaultThread()) {
            return null;
        }

        int teamId = -1;
        // The team is the first element of filtered_team_ids, or of team_ids when the filtered
        // vector is absent or empty. Any failure here is caught and becomes a miss rather than an
        // error: both attributes missing, an empty team_ids, or an element that isn't an Integer.
        try {
            Vector tmp = (Vector) session.getAttribute("filtered_team_ids");
            if (tmp == null || tmp.isEmpty()) {
                tmp = (Vector) session.getAttribute("team_ids");
            }

            // Only the first team id counts, so a session with several filtered teams uses the
            // cache of whichever team comes first in the vector.
            teamId = (Integer) tmp.get(0);
        } catch (Exception ex) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "Error trying to extract teamId!");
            return null;
        }

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[disp test res ]  ", "checking if cache for teamId " + teamId + " exists");

        // a non-empty type is never served from the cache
        if ((type == null || type.trim().length() == 0)
                && CServer.treeCaches.get(teamId) != null
                && ((HashMap) CServer.treeCaches.get(teamId)).get(elementId) != null) {
            // A hit needs all three: a null or blank type, a per-team map in CServer.treeCaches,
            // and an entry for this exact elementId. The per-team map is keyed by the full key
            // string including any suffix, so "5" and "5_12" are separate entries.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "returning the cache of the team " + teamId + ": " + elementName + "...");
            return (String) ((HashMap) CServer.treeCaches.get(teamId)).get(elementId);
        } else {
            // A miss is signalled by null, which also covers a cached value that was stored as
            // null.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "cache not available");
            return null;
        }
    }

    /**
     * Stores param as the tree text and time as its timestamp for elementId in the current team's
     * two maps, creating both maps when the team has none. Returns false when the thread check,
     * the team lookup or a map write fails, true otherwise. The stored time is what
     * getTreeCacheTime2 later returns.
     */
    public static boolean insertTreeCache2(HttpSession session, String elementId, long time, String param) {
        String elementName = describeTreeKey(elementId);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "insertTreeCache(" + elementName + ")");

        // As in getTreeCache2, non-default threads neither write nor read the cache; here that
        // shows as false.
        if (AppContext.isNotDefaultThread()) {
            return false;
        }

        int teamId = -1;
        try {
            Vector tmp = (Vector) session.getAttribute("filtered_team_ids");
            if (tmp == null || tmp.isEmpty()) {
                tmp = (Vector) session.getAttribute("team_ids");
            }
            // Same team resolution as getTreeCache2, so the insert and the lookup land under the
            // same team id.
            teamId = (Integer) tmp.get(0);
        } catch (Exception ex) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "Error trying to extract teamId!");
            return false;
        }

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[disp test res ]  ", "cache with teamId=" + teamId);

        // The existence test looks at treeCaches only. The code keeps treeCacheTimes keyed by the
        // same teams because both maps are created together below and removed together in
        // deleteTreeCachesForTeam2.
        if (CServer.treeCaches.get(teamId) == null) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "inserting new cache on team " + teamId + ": " + elementName + "...");
            // new cache
            HashMap<String, String> map = new HashMap();
            // A fresh content map and a fresh time map are built with this single entry and
            // installed together under the team id.
            HashMap<String, Long> mapTime = new HashMap();
            map.put(elementId, param);
            mapTime.put(elementId, time);
            try {
                CServer.treeCaches.put(teamId, map);

                CServer.treeCacheTimes.put(teamId, mapTime);
            } catch (Exception ex) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "couldn't insert new cache!");
                return false;
            }
            // dumpCacheState prints only at log level 4 or above, so on lower levels this call
            // does nothing visible.
            dumpCacheState();
            return true;
        } else {
            // An existing team map gets the entry added or overwritten; the time for the same key
            // is replaced as well.
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "updating cache on team " + teamId + ": " + elementName + "...");
            // needs update
            try {
                ((HashMap) CServer.treeCaches.get(teamId)).put(elementId, param);
                ((HashMap) CServer.treeCacheTimes.get(teamId)).put(elementId, time);
            } catch (Exception ex) {
                // Any exception from the two puts ends here as false. Examples are a missing
                // per-team time map or a value of another map type.
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "couldn't update cache!");
                return false;

            }
            // The full cache dump follows every successful write at level 4, which makes each
            // insert visible in the console.
            dumpCacheState();
            return true;
        }
    }

    /**
     * Drops every cached tree and timestamp of one team, given as text. The string must parse as
     * an int; a non-numeric id throws NumberFormatException after the first dump and before
     * anything is removed. The state is printed before and after, so a level-4 log shows the
     * effect.
     */
    public static void deleteTreeCachesForTeam2(String teamId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "deleteTreeCachesForTeam(" + teamId + ")");

        dumpCacheState();
        int teamNumber = Integer.parseInt(teamId);

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[disp test res ]  ", "checking if cache for teamId " + teamNumber + " exists");
        if (CServer.treeCaches.get(teamNumber) != null) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "some caches for the team " + teamNumber + " exist - deleting them all...");

            // The team entry is removed from both maps, so the next insertTreeCache2 for this team
            // starts again with new maps.
            CServer.treeCaches.remove(Integer.valueOf(teamNumber));
            CServer.treeCacheTimes.remove(Integer.valueOf(teamNumber));

        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "cache not available");
        }
        dumpCacheState();
    }

    /**
     * Records datetime as the latest access-rights change for the team in
     * CServer.lastAccessRightsChanges, replacing any earlier value. teamKey must parse as an int
     * or NumberFormatException propagates.
     */
    public static void updateLastAccessRightsChangeForTeam2(String teamKey, long datetime) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "updateLastAccessRightsChangeForTeam(" + teamKey + ")");

        int teamId = Integer.parseInt(teamKey);

        CServer.lastAccessRightsChanges.put(teamId, datetime);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "last access rights changes for team " + teamKey + ": " + datetime);
    }

    /**
     * Refreshes only the timestamp of an entry and leaves the cached text as it is. It never
     * creates maps: a team without a map in treeCacheTimes makes the put throw
     * NullPointerException, which is caught and returned as false. A key with no cached text still
     * gets a time entry.
     */
    public static boolean updateTreeCacheTimeInMillis2(HttpSession session, String elementId, long time) {
        String elementName = describeTreeKey(elementId);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "updateTreeCacheTimeInMillis(" + elementName + ")");

        if (AppContext.isNotDefaultThread()) {
            return false;
        }

        int teamId = -1;
        try {
            Vector tmp = (Vector) session.getAttribute("filtered_team_ids");
            if (tmp == null || tmp.isEmpty()) {
                tmp = (Vector) session.getAttribute("team_ids");
            }

            teamId = (Integer) tmp.get(0);
        } catch (Exception ex) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "Error trying to extract teamId!");
            return false;
        }

        // Team resolution matches the other cache methods, including the filtered-first rule.
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[disp test res ]  ", "cache with teamId=" + teamId);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "updating cache time on team " + teamId + ": " + elementName + "...");
        try {
            ((HashMap) CServer.treeCacheTimes.get(teamId)).put(elementId, time);

        } catch (Exception ex) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "couldn't update cache!");
            return false;

        }
        // The dump runs only after a successful time update.
        dumpCacheState();
        return true;
    }

    /**
     * Returns the stored timestamp for elementId under the current team, or 0 on any miss. Callers
     * therefore cannot tell a miss from a stored time of 0. The guard below is the negation of
     * getTreeCache2's hit test, so the two methods agree on when an entry is available.
     */
    public static long getTreeCacheTime2(HttpSession session, String type, String elementId) {
        String elementName = describeTreeKey(elementId);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "getTreeCacheTime(" + elementName + ")");

        // Non-default threads get 0, the same value as a miss.
        if (AppContext.isNotDefaultThread()) {
            return 0;
        }

        int teamId = -1;
        try {
            Vector tmp = (Vector) session.getAttribute("filtered_team_ids");
            if (tmp == null || tmp.isEmpty()) {
                tmp = (Vector) session.getAttribute("team_ids");
            }

            teamId = (Integer) tmp.get(0);
        } catch (Exception ex) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[disp test res ]  ", "Error trying to extract teamId!");
            return 0;
        }

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[disp test res ]  ", "cache with teamId " + teamId);

        // a non-empty type is never served from the cache
        if ((type != null && type.trim().length() != 0)
                || CServer.treeCacheTimes.get(teamId) == null
                || ((HashMap) CServer.treeCacheTimes.get(teamId)).get(elementId) == null) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "cache not available");
            return 0;
        } else {
            // The time map holds Long values as written by insertTreeCache2 and
            // updateTreeCacheTimeInMillis2, so the cast holds for entries this class wrote. The
            // trace renders it as a UTC date.
            long time = (Long) ((HashMap) CServer.treeCacheTimes.get(teamId)).get(elementId);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[disp test res ]  ", "cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(time));
            return time;
        }
    }

    /**
     * Prints to standard output the last tree-structure change per object type, then every team's
     * cache keys with their timestamps. It runs only when AppContext.logLevel is 4 or more.
     */
    private static void dumpCacheState() {
        if (AppContext.logLevel >= 4) {
            System.out.println("=================================================================================================================");
            System.out.println("Local time: " + CCalendarUtils.getCurrentTime() + " (UTC time: " + CCalendarUtils.getCurrentTimeUTC() + ")");
            CServer.treeCaches.keySet();

            System.out.println(">>> Tree structure last changes:");

            // Keys of treeStructureLastChanges are used as Short object-type ids, the same ids
            // describeTreeKey resolves to names.
            for (Short key : (Set<Short>) CServer.treeStructureLastChanges.keySet()) {
                Long time = 0L;
                // A ClassCastException here leaves time at 0L, which then prints as the epoch
                // start instead of ending the dump.
                try {
                    time = (Long) CServer.treeStructureLastChanges.get(key);
                } catch (Exception ex) {
                }
                System.out.println("- " + ConnectionRecovery.getObjectTypeName(key) + ": " + CCalendarUtils.millisTimeUTCToDateString(time.longValue()) + " UTC");
            }

            System.out.println(">>> Available tree caches:");
            // Iterates teams, then the keys of each team's content map. Each key went through
            // describeTreeKey when it was inserted, so it parses again here.
            for (int teamId : (Set<Integer>) CServer.treeCaches.keySet()) {
                System.out.println("TEAM: " + teamId);
                for (String key : (Set<String>) ((HashMap) CServer.treeCaches.get(teamId)).keySet()) {
                    Long time = 0L;
                    try {
                        // The timestamp comes from the parallel time map for the same team and
                        // key; an exception while reading it leaves 0L.
                        time = (Long) ((HashMap) CServer.treeCacheTimes.get(teamId)).get(key);
                    } catch (Exception ex) {
                    }
                    System.out.println("- " + describeTreeKey(key) + "(" + CCalendarUtils.millisTimeUTCToDateString(time.longValue()) + " UTC)");
                }
            }
            System.out.println("=================================================================================================================");
        }
    }

    /**
     * Turns bytes into lowercase hex with two characters per byte, so the builder is sized at 2 *
     * length up front.
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder(2 * in.length);
        for (int i = 0; i < in.length; i++) {
            // The 0xff mask stops sign extension: byte -1 becomes 255 and prints as "ff", not
            // "ffffffff".
            String s = Integer.toHexString(0xff & in[i]);
            // Values below 16 give a single digit, so a zero is added first: byte 10 gives "a" and
            // is written as "0a".
            if (s.length() == 1) {
                builder.append('0');
            }
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Hashes the UTF-8 bytes of text with SHA-256 and returns the 32-byte result as 64 lowercase
     * hex characters via bytesToHex. checkPasswordCredentials compares this form against the
     * digest sent by a client.
     */
    public static String sha256Hex(String text) {
        String hash = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] encodedHash = digest.digest(text.getBytes("UTF8"));
            hash = bytesToHex(encodedHash);
        } catch (Exception ex) {
            // Any exception returns the empty string instead of propagating. This includes the
            // NullPointerException from a null text.
            return "";
        }
        return hash;
    }

    /**
     * Logs a user in from request parameters and returns the JSON reply. The mode comes from the
     * parameters: a token parameter selects the token path, otherwise a non-blank sha256Password
     * selects digest comparison, otherwise the clear password is checked. Parameters missing for
     * the chosen mode give the "Some parameters are missing" failure.
     */
    public static String authenticateUser2(HttpServletRequest iRequest) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", ">>> authenticateUser()");

        String username = iRequest.getParameter("username");
        String password = iRequest.getParameter("password");
        String sha256Password = iRequest.getParameter("sha256Password");
        String userLanguage = iRequest.getParameter("userLanguage");
        String token = iRequest.getParameter("token");

        // token-based authentication only checks the token
        if (token != null) {
            // userLanguage is normalized to "" because setUserLocalization calls equalsIgnoreCase
            // on it and treats "" as a request to use the stored preference.
            if (userLanguage == null) {
                userLanguage = "";
            }

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Username entered: " + username);

            if (username != null && username.length() != 0) {
                // An unknown user comes back as an empty id. length() is called directly on the
                // result, so the lookup is expected to return non-null.
                String userId = ServiceLocator.getSelectEngine().getUserIdByName(username);
                if (userId.length() == 0) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Please check your username and retry");
                    return "{\"result\": \"failure\", \"message\": \"" + "User does not exist!" + "\"}";
                } else {
                    String userEmail = ServiceLocator.getSelectEngine().getUserEmail(userId);

                    // validateUserToken returns null when it accepts the token and marks it used;
                    // any other value is already a failure JSON and is passed back unchanged.
                    String tokenValidationResult = validateUserToken(token, username);
                    if (tokenValidationResult != null) {
                        return tokenValidationResult;
                    }

                    // check the license
                    String licenseCheckResult = checkLicense();
                    // The license check runs before getSession(true), so a rejected license never
                    // creates a session.
                    if (licenseCheckResult != null) {
                        return licenseCheckResult;
                    }

                    // initialize the XStudio session information
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Creating a new session...");
                    // getSession(true) reuses the client's current session when there is one, so
                    // attributes from an earlier login on the same session remain unless
                    // overwritten below.
                    HttpSession usersession = iRequest.getSession(true);

                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Current session: " + usersession.getId());
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- creation time = " + CCalendarUtils.millisTimeToDateString(usersession.getCreationTime()));
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- last accessed = " + CCalendarUtils.millisTimeToDateString(usersession.getLastAccessedTime()));
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- timeout       = " + usersession.getMaxInactiveInterval());

                    // The session object is the lock for attribute writes throughout this class,
                    // so concurrent requests on one session don't interleave these updates. 3600
                    // seconds gives a one-hour idle timeout.
                    synchronized (usersession) {
                        usersession.setMaxInactiveInterval(3600);
                        usersession.setAttribute("user_id", userId);
                        usersession.setAttribute("user_name", username);
                    }

                    // On the token path the session gets localization, user_id and user_name, but
                    // team ids, action rights and engines are not loaded. The reply is the
                    // change_password result, not success.
                    String lang = setUserLocalization(usersession, username, userLanguage);

                    logSessionAttributes(
                            usersession
                    );
                    // userId is written unquoted, so the JSON carries it as a number when the id
                    // is numeric; the e-mail goes through escapeJsonValue.
                    return "{\"result\":\"" + "change_password" + "\", \"userId\":" + userId + ", \"userEmail\":\"" + CTextUtils.escapeJsonValue(userEmail) + "\", \"local\":\"" + lang + "\"}";
                }
            } else {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Please check your username and password and retry");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "Some parameters are missing" + "\"}";
            }
        }

        // From here on there is no token. A non-blank sha256Password switches the credential check
        // to digest comparison; a blank one is ignored and the clear password is used.
        boolean requestDigest = false;
        if (sha256Password != null && sha256Password.trim().length() > 0) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "this authentication will be done only on the hash of the password");
            requestDigest = true;
        }

        if (userLanguage == null) {
            userLanguage = "";
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Username entered: " + username);

        // At least one of password and sha256Password must be present; a username alone reaches
        // the missing-parameters branch.
        if (username != null && username.length() != 0 && (password != null || sha256Password != null)) {
            String userId = ServiceLocator.getSelectEngine().getUserIdByName(username);
            if (userId.length() == 0) {
                // the username is not valid
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Please check your username and retry");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "User does not exist!" + "\"}";
            }
            // An empty enabled status counts as disabled. The checks run in this order, so an
            // unknown user is reported before a disabled one, and a disabled one before a user
            // without teams.
            boolean isDisabled = ServiceLocator.getSelectEngine().getUserEnabledStatus(userId).length() == 0;
            if (isDisabled) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Disabled user");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "Your account has been disabled<br/>Please contact your administrator" + "\"}";
            }

            // the user must be a member of at least one team
            Vector teamIds = ServiceLocator.getSelectEngine().getUserTeamIds(userId);
            // The team vector fetched here is later handed to storeTeamIds, and its first element
            // picks the team whose action rights are loaded.
            if (teamIds.size() == 0) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Orphan user");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "This user must be associated to at least a team<br/>Please contact your administrator" + "\"}";
            }

            // The e-mail is read before the credential check and is only used in the final success
            // or change_password reply.
            String user_email = ServiceLocator.getSelectEngine().getUserEmail(userId);

            // check the license
            String licenseCheckResult = checkLicense();
            // As on the token path, a license failure returns before any session work.
            if (licenseCheckResult != null) {
                return licenseCheckResult;
            }

            // initialize the XStudio session information
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Creating a new session...");
            // The session must exist before the credential check, because the failed-attempt
            // counter and the localization it reads are session attributes. It already holds
            // user_id and user_name when the password is checked.
            HttpSession usersession = iRequest.getSession(true);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Current session: " + usersession.getId());
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- creation time = " + CCalendarUtils.millisTimeToDateString(usersession.getCreationTime()));
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- last accessed = " + CCalendarUtils.millisTimeToDateString(usersession.getLastAccessedTime()));
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- timeout       = " + usersession.getMaxInactiveInterval());

            synchronized (usersession) {
                usersession.setMaxInactiveInterval(3600);
                usersession.setAttribute("user_id", userId);
                usersession.setAttribute("user_name", username);
            }

            // This must run before checkPasswordCredentials. That method's failure messages call
            // getTerm on the session's localization attribute, and without it they would throw
            // NullPointerException.
            String lang = setUserLocalization(usersession, username, userLanguage);

            // A null result means the credentials passed and user_password is now in the session.
            // Any other value is returned as is and skips the rest of the setup, including the
            // change_password reply for an expired password.
            String passwordEnteredValidityOnly = checkPasswordCredentials(usersession, userId, username, password, sha256Password, requestDigest);

            if (passwordEnteredValidityOnly != null) {
                return passwordEnteredValidityOnly;
            }

            // storeTeamIds writes team_ids and filtered_team_ids, which the tree caches and the
            // access-rights methods read on later requests.
            String teamLoadError = storeTeamIds(usersession, userId, teamIds);
            if (teamLoadError != null) {
                return teamLoadError;
            }

            // Rights for the first team are loaded and saved to the session. A user with no
            // profile on that team gets the failure JSON and the login stops here, with the
            // session already holding the user and teams.
            String rightsLoadError = getUserActionRights(usersession, userId, "" + teamIds.get(0), true);
            if (ApiResponses.isFailure(rightsLoadError)) {
                return rightsLoadError;
            }

            // parsing preferences
            String preferences = ServiceLocator.getSelectEngine().getUserPreferences(userId);
            // Preferences are parsed only when the stored text is non-blank. A null or blank value
            // leaves userPreferences null, which the engine setup treats as no user overrides.
            CUserPreferencesConfProperties userPreferences = null;
            if (preferences != null) {
                preferences = preferences.trim();
                if (preferences.length() > 0) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "user " + userId + "'s preferences = " + preferences);
                    userPreferences = new CUserPreferencesConfProperties(userId, preferences);
                }
            }

            // Both engine setups read user_name and user_password from the session for connectors
            // configured to use the user's own login, so they must run after
            // checkPasswordCredentials has stored the password.
            setRequirementEnginesInSession(usersession, userPreferences);
            setBugtrackingEnginesInSession(usersession, userPreferences);

            // load the default campaign agent
            CampaignSessionApi.getDefaultAgentResponse(usersession);

            Calendar cal = CCalendarUtils.getTimezonedInstance();
            // Records a change entry through the attachment manager with the current timezoned
            // time, passing the user id in two arguments along with the given codes.
            ServiceLocator.getAttachmentManager().insertChange("12", userId, CCalendarUtils.calendarToString(cal), userId, "125", "");
            logSessionAttributes(
                    usersession
            );
            // A session flagged with only_update_user_password set to Boolean.TRUE gets the
            // change_password result; null or any other value gets success. Both replies carry
            // userId, the escaped e-mail and the chosen locale string.
            if (Boolean.TRUE.equals(usersession.getAttribute("only_update_user_password"))) {
                return "{\"result\":\"" + "change_password" + "\", \"userId\":" + userId + ", \"userEmail\":\"" + CTextUtils.escapeJsonValue(user_email) + "\", \"local\":\"" + lang + "\"}";
            } else {
                return "{\"result\":\"" + "success" + "\", \"userId\":" + userId + ", \"userEmail\":\"" + CTextUtils.escapeJsonValue(user_email) + "\", \"local\":\"" + lang + "\"}";
            }
        } else {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Please check your username and password and retry");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "Some parameters are missing" + "\"}";
        }
    }

    /**
     * Checks a username and clear password without creating a session or writing to one. It does
     * no failed-attempt counting, no license check and no team or rights loading. The passed
     * session is only read for its localization attribute, so it must already hold one or a failed
     * check throws NullPointerException. Success returns only the user id.
     */
    public static String checkUserPassword2(HttpSession usersession, HttpServletRequest iRequest) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", ">>> checkUserPassword()");

        String username = iRequest.getParameter("username");
        String password = iRequest.getParameter("password");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Username entered: " + username);

        // Unlike the login, a digest is not accepted here; password itself must be non-null.
        if (username != null && username.length() != 0 && password != null) {
            String userId = ServiceLocator.getSelectEngine().getUserIdByName(username);
            if (userId.length() == 0) {
                // the username is not valid
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Please check your username and retry");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "User does not exist!" + "\"}";
            }
            // The disabled check is the same as in authenticateUser2, so a disabled account fails
            // before its password is tried.
            boolean isDisabled = ServiceLocator.getSelectEngine().getUserEnabledStatus(userId).length() == 0;
            if (isDisabled) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Disabled user");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "Your account has been disabled<br/>Please contact your administrator" + "\"}";
            }

            // checkLoginCredentials makes the same choice between directory and stored record as
            // checkPasswordCredentials, but returns without touching the session.
            String passwordEnteredValidityOnly = checkLoginCredentials(usersession, userId, username, password);

            if (passwordEnteredValidityOnly != null) {
                return passwordEnteredValidityOnly;
            } else {
                return "{\"result\":\"" + "success" + "\", \"userId\":" + userId + "}";

            }
        } else {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Please check your username and password and retry");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "Some parameters are missing" + "\"}";
        }
    }

    /**
     * Stores a CLocalization under "localization" in the session and returns the locale string
     * used. An empty userLanguage means the user's stored preference, and no stored preference
     * falls back to en_US. A non-empty value such as "fr_FR" is passed to localToLocalization and
     * returned as given. userLanguage must not be null, since equalsIgnoreCase is called on it.
     */
    public static String setUserLocalization(HttpSession usersession, String username, String userLanguage) {
        CLocalization localization;
        String lang = "en_US";
        if (userLanguage.equalsIgnoreCase("")) {
            // looking for the user's preferred local
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Loading user's preferred localization...");
            // The preference is looked up by username, not by user id.
            String userLocal = ServiceLocator.getSelectEngine().getUserLocal(username);

            if (userLocal != null) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Setting localization to " + userLocal + "...");
                localization = CLocalizationUtils.localToLocalization("XSTUDIO", userLocal);
                lang = userLocal;
            } else {
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "No preferred local, defaulting to en_US...");
                // The fallback localization is built directly from language "en" and country "US",
                // matching the initial value of lang.
                localization = new CLocalization("XSTUDIO", "en", "US");
            }
        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Loading localization that the user picked: " + userLanguage + "...");
            localization = CLocalizationUtils.localToLocalization("XSTUDIO", userLanguage);
            lang = userLanguage;
        }
        // Written under the session lock like the other session writes; checkPasswordCredentials
        // and checkLoginCredentials read this attribute for their messages.
        synchronized (usersession) {
            usersession.setAttribute("localization", localization);
        }
        return lang;
    }

    /**
     * Verifies the credentials of an existing user and returns null on success or a failure JSON.
     * Users whose LDAP flag is set are checked by a bind to the directory; others are checked
     * against the stored password record, by clear password or by SHA-256 digest. Wrong passwords
     * raise the per-session failed_login_attempts counter and may disable the account. Success
     * stores user_password in the session and resets the counter.
     */
    private static String checkPasswordCredentials(HttpSession usersession, String userId, String username, String password, String sha256Password, boolean requestDigest) {
        CLocalization localization = (CLocalization) usersession.getAttribute("localization");
        // Enregistrer les tentatives d'échec
        int failed = 0;
        // The counter lives in the HTTP session: the same session carries the count across calls,
        // and a new session starts again at 0.
        if (usersession.getAttribute("failed_login_attempts") != null) {
            failed = (Integer) usersession.getAttribute("failed_login_attempts");
        }
        // LDAP Authentication
        if (ServiceLocator.getSelectEngine().getUserLdapFlag(userId).equals("1")) {
            if (requestDigest) {
                // a digest alone can't be checked against LDAP
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "can't authenticate on LDAP when just providing a digest!");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "can't authenticate on LDAP when just providing a digest!" + "\"}";
            }

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Authenticating the LDAP user...");

            // The bind principal is the stored distinguished name, not the login name; the entered
            // password is the credential, unchanged.
            String dn = ServiceLocator.getSelectEngine().getUserLdapDn(userId);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP user distinguished name: " + dn);
            String username2 = dn;
            String newpassword = password;

            boolean success = false;
            DirContext ctx = null;

            // A simple bind happens inside the InitialDirContext constructor. If the constructor
            // returns, the directory accepted the DN and password. Any exception lands in the
            // catch and counts as a failed attempt, including a timeout or an unreachable server.
            try {
                Hashtable env = new Hashtable();

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP context configuration:");

                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, AppContext.applicationPropsAlt.getLdapConnectionUrl());
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, username2);
                // Hashtable rejects null values, so a null password throws here and ends in the
                // catch as a rejected login. The two timeouts below are in milliseconds: 30
                // seconds to connect and 300 seconds to read.
                env.put(Context.SECURITY_CREDENTIALS, newpassword);

                // Set Connect Timeout
                env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(30000));

                // Set Read Timeout
                env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(300000));

                // Any URL containing "ldaps", checked in lower case, switches to SSL. The custom
                // socket factory is added only when the application properties ask to accept any
                // certificate.
                if (AppContext.applicationPropsAlt.getLdapConnectionUrl().toLowerCase().contains("ldaps")) {
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                    if (AppContext.applicationPropsAlt.isLdapAcceptAnyCertificate()) {
                        env.put("java.naming.ldap.factory.socket", "com.zenrano.xcommon.utils.network.CInsecureSSLSocketFactory");
                    }
                }

                // The configuration is traced for diagnosis, with the credential always replaced
                // by a placeholder.
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- INITIAL_CONTEXT_FACTORY        : [" + (String) env.get(Context.INITIAL_CONTEXT_FACTORY) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- PROVIDER_URL                   : [" + (String) env.get(Context.PROVIDER_URL) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_AUTHENTICATION        : [" + (String) env.get(Context.SECURITY_AUTHENTICATION) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_PRINCIPAL             : [" + (String) env.get(Context.SECURITY_PRINCIPAL) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_CREDENTIALS           : [hidden]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_PROTOCOL              : [" + (String) env.get(Context.SECURITY_PROTOCOL) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- java.naming.ldap.factory.socket: [" + (String) env.get("java.naming.ldap.factory.socket") + "]");

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "initializing LDAP context...");
                ctx = new InitialDirContext(env);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP context: " + ctx);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "initialization of the LDAP context ok");

                success = true;

                // an empty password would mean an unauthenticated bind
                if (newpassword.length() == 0) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "For security reasons, XStudio does NOT allow \"unauthenticated bind\"!");
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Null password are not accepted either");
                    success = false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "couldn't initialize the LDAP context: " + e);
            }

            // The context only proves that the bind worked, so it is closed right away, whether or
            // not the login is accepted.
            if (ctx != null) {
                try {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "closing context...");
                    ctx.close();
                } catch (NamingException ex) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "couldn't close the LDAP context!");
                }
            }

            // On rejection the counter grows by one and is saved before the limit test, so the
            // next call sees the new count.
            if (!success) {
                // AUTHENTICATION FAILED
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "LDAP server rejected the authentication!");

                // Enregistrer les tentatives d'échec
                failed++;
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "number of failed login attempts: " + failed);

                synchronized (usersession) {
                    usersession.setAttribute("failed_login_attempts", failed);
                }

                // limit of attempts reached: disable the user and notify the admin
                if (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() > 0 && failed >= AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) {
                    // Disable the user in the database
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "disabling user " + userId);
                    // A limit of 0 or less turns lock-out off. With a limit of 3, the first two
                    // failures reach the remaining-tries branch with 2 and then 1 left. The third
                    // reaches this branch, and the account's enabled flag is set to "0".
                    ServiceLocator.getThreadUtils().updateUserEnabled(userId, "0");

                    // Get admin email
                    String admin_email = ServiceLocator.getSelectEngine().getUserEmail("10");
                    // The notification address is the e-mail stored for user id "10". The XML body
                    // carries the username and the reason with the configured limit.
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "admin's email: " + admin_email);

                    StringBuffer xmlDoc = new StringBuffer();
                    xmlDoc.append("<username>" + username + "</username>");
                    xmlDoc.append("<reason>" + "Number of attempts to login reached the limit of " + AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() + " tries!" + "</reason>");
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "xml report: " + xmlDoc.toString());

                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "preparing user disabling notification to admin...");
                    // The notification is started with start() and not joined, so the reply below
                    // is returned without waiting for it.
                    EmailBuilderThread2 t = new EmailBuilderThread2(admin_email, new Vector(), false, true, xmlDoc.toString());
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "sending user disabling notification to admin...");
                    // notify the administrator
                    t.start();

                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "started user disabling notification to admin...");

                    // The reply combines two localized terms, the second filled with the
                    // configured limit.
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + " (LDAP)" + "<br/>" + localization.getTerm("error.content.Nb_login_exceeded_max_tries", "" + AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) + "\"}";
                } else if (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() - failed > 0) {
                    // Example with limit 5 and failed 2: 5 - 2 = 3 > 0, so the message reports 3
                    // of 5 tries left.
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + " (LDAP)" + "<br/>" + localization.getTerm("warning.content._You_have_remaining_tries", "" + (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() - failed), "" + AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) + "\"}";
                } // ELSE PRINT INVALID LOGIN
                else {
                    // Reached only when the limit is 0 or negative, since a positive limit always
                    // satisfies one of the two branches above. Example: limit 0 and failed 1 gives
                    // -1.
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.content.Invalid_username_password") + " (LDAP)" + "\"}";
                }
            } else {
                // LDAP AUTHENTICATION SUCCESS
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP Authentication successful");
                synchronized (usersession) {
                    // The clear password is kept in the session because connector engines set to
                    // use the user's own login read user_password from it.
                    usersession.setAttribute("user_password", password);
                    usersession.setAttribute("failed_login_attempts", 0);
                }

                return null;
            }
        } //END LDAP Authentication

        // Integrated Authentication
        PasswordHash pwh = new PasswordHash(ServiceLocator.getSelectEngine().getUserPasswordRecord(username));
        // The stored record for this username is parsed into a PasswordHash. In digest mode, a
        // record whose getPassword is null hashes to "" through sha256Hex, never equals the
        // non-blank digest received, and counts as a wrong password.
        if (requestDigest) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "let's check the digest...");
            String correctPassword = pwh.getPassword();
            String correctPsswordDigested = sha256Hex(correctPassword);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "correctSha256  = [hidden]");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "receivedSha256 = [hidden]");
            // The received digest matches only if it is the lowercase hex SHA-256 of the UTF-8
            // password, exactly as sha256Hex produces it.
            if (!correctPsswordDigested.equals(sha256Password)) {
                // AUTHENTICATION FAILED
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "password hash doesn't match!");
                failed++;
                synchronized (usersession) {
                    usersession.setAttribute("failed_login_attempts", failed);
                }
                // The digest path disables the account at the limit like the other paths, but
                // sends no notification and returns a fixed message without the remaining tries.
                if (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() > 0 && failed >= AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "disabling user " + userId);
                    ServiceLocator.getThreadUtils().updateUserEnabled(userId, "0");
                }
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "password hash doesn't match!" + "\"}";
            } else {
                synchronized (usersession) {
                    // The stored clear password, not the digest, goes into the session, so
                    // connector engines get a usable password.
                    usersession.setAttribute("user_password", correctPassword);
                    usersession.setAttribute("failed_login_attempts", 0);
                }
                return null;
            }
        } else if (pwh.getPassword() == null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Password not parseable");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!pwh.matchesUser(username)) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Password does not match user");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!pwh.isDigestValid()) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Wrong digest");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!pwh.isVersionValid()) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Wrong password version");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!password.equals(pwh.getPassword())) {

            // Only a real mismatch of the clear password counts toward lock-out, with the same
            // limit rules as the directory path.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Wrong password");
            // Enregistrer les tentatives d'échec
            failed++;
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "number of failed login attempts: " + failed);

            synchronized (usersession) {
                usersession.setAttribute("failed_login_attempts", failed);
            }

            if (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() > 0 && failed >= AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) {
                // Disable the user in the database
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "disabling user " + userId);
                ServiceLocator.getThreadUtils().updateUserEnabled(userId, "0");

                // Get admin email
                String admin_email = ServiceLocator.getSelectEngine().getUserEmail("10");
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "admin's email: " + admin_email);

                StringBuffer xmlDoc = new StringBuffer();
                xmlDoc.append("<username>" + username + "</username>");
                xmlDoc.append("<reason>" + "Number of attempts to login reached the limit of " + AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() + " tries!" + "</reason>");
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "xml report: " + xmlDoc.toString());

                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "preparing user disabling notification to admin...");
                EmailBuilderThread2 t = new EmailBuilderThread2(admin_email, new Vector(), false, true, xmlDoc.toString());
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "sending user disabling notification to admin...");
                // notify the administrator
                t.start();

                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "started user disabling notification to admin...");

                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "<br/>" + localization.getTerm("error.content.Nb_login_exceeded_max_tries", "" + AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) + "\"}";
            } else if (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() - failed > 0) {
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "<br/>" + localization.getTerm("warning.content._You_have_remaining_tries", "" + (AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication() - failed), "" + AppContext.applicationPropsAlt.getMaxNumberFailedAuthentication()) + "\"}";
            } else {
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.content.Invalid_username_password") + "\"}";

            }
        } else {
            // Expiry applies only with a positive delay in days. With a delay of 90, a password
            // changed 91 days ago is past its expiration date and gets the change_password reply.
            if (AppContext.applicationPropsAlt.getPasswordExpirationDelay() > 0) {
                String lastPasswordChange = ServiceLocator.getSelectEngine().getUserPasswordChangeDate(userId);
                // A missing change date is replaced by CCalendarUtils.UNKNOWN_START_DATE, so such
                // accounts are treated as changed on that date.
                if (lastPasswordChange == null || lastPasswordChange.trim().equals("")) {
                    lastPasswordChange = CCalendarUtils.calendarToSimpleString(CCalendarUtils.UNKNOWN_START_DATE);
                }
                Calendar expirationDate = CCalendarUtils.stringToCalendar(lastPasswordChange);
                // Calendar.add on DAY_OF_WEEK moves the date by whole days, so the delay is added
                // as a number of days.
                expirationDate.add(Calendar.DAY_OF_WEEK, AppContext.applicationPropsAlt.getPasswordExpirationDelay());
                Calendar currentDate = CCalendarUtils.getTimezonedInstance();
                if (currentDate.after(expirationDate)) {
                    // The change_password reply is non-null, so the caller stops the login here.
                    // On this path user_password is not stored and the failed counter is not
                    // reset.
                    return "{\"result\": \"" + "change_password" + "\", \"userId\": " + userId + ", \"message\": \"" + localization.getTerm("error.content.Password_too_old") + "<br/>" + localization.getTerm("error.resolution.Set_new_password") + "\"}";
                }
            }

            // AUTHENTICATED: reset the failed attempts counter
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Integrated Authentication successful");
            synchronized (usersession) {
                usersession.setAttribute("user_password", password);
                usersession.setAttribute("failed_login_attempts", 0);
            }
            // Null tells authenticateUser2 to continue with team and rights setup.
            return null;

        }
        //END Integrated Authentication
    }

    /**
     * Makes the same credential decision as checkPasswordCredentials without its side effects: no
     * digest mode, no failed-attempt counter, no lock-out, no expiry check and no session writes.
     * It builds its own directory environment, so settings changed in one method are not seen by
     * the other; this one sets no SSL protocol or socket factory.
     */
    private static String checkLoginCredentials(HttpSession usersession, String userId, String username, String password) {
        CLocalization localization = (CLocalization) usersession.getAttribute("localization");
        // LDAP Authentication
        if (ServiceLocator.getSelectEngine().getUserLdapFlag(userId).equals("1")) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Authenticating the LDAP user...");

            String dn = ServiceLocator.getSelectEngine().getUserLdapDn(userId);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP user distinguished name: " + dn);
            String username2 = dn;
            String newpassword = password;

            boolean success = false;
            DirContext ctx = null;

            try {
                Hashtable env = new Hashtable();

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP context configuration:");

                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, AppContext.applicationPropsAlt.getLdapConnectionUrl());
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, username2);
                env.put(Context.SECURITY_CREDENTIALS, newpassword);
                // Set Connect Timeout
                env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(30000));

                // Set Read Timeout
                env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(300000));

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- INITIAL_CONTEXT_FACTORY : [" + (String) env.get(Context.INITIAL_CONTEXT_FACTORY) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- PROVIDER_URL            : [" + (String) env.get(Context.PROVIDER_URL) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_AUTHENTICATION : [" + (String) env.get(Context.SECURITY_AUTHENTICATION) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_PRINCIPAL      : [" + (String) env.get(Context.SECURITY_PRINCIPAL) + "]");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "- SECURITY_CREDENTIALS    : [hidden]");

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "initializing LDAP context...");
                // Reaching the next line means the directory accepted the bind.
                ctx = new InitialDirContext(env);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "LDAP context: " + ctx);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "initialization of the LDAP context ok");

                success = true;

                // an empty password would mean an unauthenticated bind
                if (newpassword.length() == 0) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "For security reasons, XStudio does NOT allow \"unauthenticated bind\"!");
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Null password are not accepted either");
                    success = false;
                }
            } catch (Throwable e) {
                // Any exception, including a null password rejected by Hashtable, leaves success
                // false.
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "couldn't initialize the LDAP context: " + e);
            }

            if (ctx != null) {
                try {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "closing context...");
                    ctx.close();
                } catch (NamingException ex) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "couldn't close the LDAP context!");
                }
            }

            // Rejections here carry only the localized invalid-credentials term with the directory
            // marker.
            if (!success) {
                // AUTHENTICATION FAILED
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "LDAP server rejected the authentication!");
                return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.content.Invalid_username_password") + " (LDAP)" + "\"}";
            } else {
                // LDAP AUTHENTICATION SUCCESS
                return null;
            }
        } //END LDAP Authentication

        // Integrated Authentication
        PasswordHash pwh = new PasswordHash(ServiceLocator.getSelectEngine().getUserPasswordRecord(username));
        // The four record checks return the generic message; only a clear-password mismatch
        // returns the invalid-username-or-password text.
        if (pwh.getPassword() == null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Password not parseable");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!pwh.matchesUser(username)) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Password does not match user");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!pwh.isDigestValid()) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Wrong digest");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!pwh.isVersionValid()) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Wrong password version");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.resolution.Check_account") + "\"}";
        } else if (!password.equals(pwh.getPassword())) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Wrong password");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + localization.getTerm("error.content.Invalid_username_password") + "\"}";
        } else {
            return null;

        }
        //END Integrated Authentication
    }

    /**
     * Runs the full plugin license validation and returns null when it passes, else a failure JSON
     * listing disabled and expiring licenses as HTML. Only the getNe value reaches the validation,
     * as the user count compared with license limits; the getNu and getNt values are only traced.
     * Each call rebuilds AppContext.enabledPlugins and invalidPlugins as a side effect.
     */
    public static String checkLicense() {
        int ne = (int) ServiceLocator.getSelectEngine().getNe();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "ne: " + ne);

        int nu = (int) ServiceLocator.getSelectEngine().getNu();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "nu: " + nu);

        int nt = (int) ServiceLocator.getSelectEngine().getNt();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "nt: " + nt);

        // Fresh vectors are passed because validateLicenses only appends to them.
        Vector disabledLicenses = new Vector();
        Vector expiringLicenses = new Vector();
        boolean valid = checkLicenseValidity(ne, disabledLicenses, expiringLicenses);
        if (!valid) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Missing license or invalid license");
            StringBuffer licensePb = new StringBuffer();
            // Each vector is inserted through its toString, giving a bracketed, comma-separated
            // list. Both lists appear only when validation fails overall, so expiring notes are
            // not shown on a successful login.
            if (disabledLicenses.size() > 0) {
                licensePb.append("<b>License DISABLED<b/>:<br/>" + disabledLicenses + "<br/>");
            }
            if (expiringLicenses.size() > 0) {
                licensePb.append("<b>License about to be DISABLED<b/>:<br/>" + expiringLicenses + "<br/>");
            }
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "Your license is not valid or has expired<br/>Please contact your administrator<br/><br/>" + licensePb + "\"}";
        }
        return null;
    }

    /**
     * Checks one license line given by the caller, using checkSingleLicense, without changing the
     * global plugin maps.
     */
    public static String checkPluginLicense(String licenseKey, String licenseFileContent) {
        // returns null if the license is fine, else a failure JSON
        String error = checkSingleLicense(licenseKey, licenseFileContent);
        // checkSingleLicense returns null or one error sentence, which becomes the start of the
        // message.
        if (error != null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "Missing license or invalid license");
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + error + "<br/>Please contact your administrator" + "\"}";
        }
        return null;
    }

    /**
     * Delegates with sample false, so all traces and the console summary of validateLicenses are
     * written.
     */
    public static boolean checkLicenseValidity(int nu, Vector disabledLicenses, Vector expiringLicenses) {
        return validateLicenses(nu, disabledLicenses, expiringLicenses, false);
    }

    /**
     * Checks every license.plugin.* entry of the plugin properties. Each accepted plugin goes to
     * AppContext.enabledPlugins, each rejected one to invalidPlugins or to disabledLicenses, and
     * near-expiry notes go to expiringLicenses. The result is true only when the ALM entry is in
     * enabledPlugins after the support-package bundles are expanded; other plugins only affect the
     * maps and vectors. nu is compared with each license's user limit, and sample only silences
     * output.
     */
    public static boolean validateLicenses(int nu, Vector disabledLicenses, Vector expiringLicenses, boolean sample) {

        // returns true if the license is valid; sample suppresses the traces
        boolean valid = false;

        long ct = CCalendarUtils.getCurrentTimeMillis();
        if (!sample) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "ct: " + CCalendarUtils.millisTimeToDateString(ct));
        }

        long dt = ServiceLocator.getSelectEngine().getLatestEventTime();
        if (!sample) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "dt: " + CCalendarUtils.millisTimeToDateString(dt));
        }

        // Expiry is judged against the later of the clock and the latest event time in the
        // database, so moving the server clock back does not revive an expired license. Example:
        // clock at 1,000 and last event at 5,000 gives mt 5,000.
        long mt = Math.max(ct, dt);
        if (!sample) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "mt: " + CCalendarUtils.millisTimeToDateString(mt));
        }

        // initializing the hashtables
        AppContext.enabledPlugins = new Hashtable();
        // Both maps are replaced on every call, so results of an earlier call vanish, and a sample
        // run rewrites them just like a full run.
        AppContext.invalidPlugins = new Hashtable();

        // Without plugin properties no entry is checked, enabledPlugins stays empty and the method
        // returns false.
        if (AppContext.pluginProps != null && AppContext.pluginProps.getProperties() != null) {
            if (!sample) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "XStudio plugin file found");
            }

            // Keys are walked in the order given by CUtils.sortEnumeration, so traces and vector
            // entries follow that order.
            for (Enumeration e = CUtils.sortEnumeration(AppContext.pluginProps.getProperties().keys()); e.hasMoreElements();) {
                String key = ((String) e.nextElement()).trim();
                // Only keys beginning with "license.plugin." are license entries. Others are
                // traced as invalid and otherwise ignored, not added to disabledLicenses.
                if (key.indexOf("license.plugin.") == 0) {
                    String rec = AppContext.pluginProps.getProperties().getProperty(key).trim();
                    if (!sample) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-> license key        : " + rec + ".");
                    }

                    // "license.plugin." has 15 characters, so the type is the rest of the key:
                    // "license.plugin.ABC" gives "ABC".
                    String type = key.substring(15, key.length());
                    if (!sample) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-> type               : " + type + ".");
                    }

                    // Gate order and codes: a type missing from CGlobals.pluginNameVector gives
                    // 1102, an invalid record gives 1103, and a record issued for another plugin
                    // type gives 1104.
                    if (CGlobals.pluginNameVector.contains(type)) {
                        LicenseRecord record = new LicenseRecord(rec);
                        if (record.isValid()) {

                            LicenseProperties lp = record.getLicenseProperties();
                            if (lp.getPluginType().equals(type)) {

                                // Trial licenses skip the server, database, version and user-count
                                // gates; only their end date is compared with mt.
                                if (lp.getLicenseType().equals("TRIAL")) {
                                    // TRIAL LICENSE
                                    if (!sample) {
                                        CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "TRIAL LICENSE");
                                    }

                                    // The end date string is parsed by
                                    // CCalendarUtils.stringToCalendar, and an end date earlier
                                    // than mt means expired.
                                    if (CCalendarUtils.stringToCalendar(lp.getEndDate()).getTimeInMillis() < mt) {
                                        if (!sample) {
                                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                        }

                                        if (!sample) {
                                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: Trial license EXPIRED!!!");
                                        }

                                        if (!sample) {
                                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                        }

                                        // An expired trial is recorded both in invalidPlugins with
                                        // its reason and in disabledLicenses for the reply.
                                        AppContext.invalidPlugins.put(type, "Trial license EXPIRED!!!");
                                        disabledLicenses.add("[" + type + "]: Trial license EXPIRED!!! please contact <code>support@zenrano.com</code>");

                                    } else {
                                        if (!sample) {
                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                        }

                                        if (!sample) {
                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: Trial license - remaining time: " + lp.getRemainingTime(mt));
                                        }

                                        if (!sample) {
                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                        }

                                        AppContext.enabledPlugins.put(type, "Trial license - remaining time: " + lp.getRemainingTime(mt));
                                        // info for UI
                                        if (lp.getRemainingDays(mt) < 20) {
                                            expiringLicenses.add("[" + type + "]: Trial license will EXPIRE in " + lp.getRemainingTime(mt));

                                        }
                                    }
                                } else {
                                    // Servers and databases are semicolon-separated lists compared
                                    // case-insensitively by whole entry. "Srv1;SRV2" becomes
                                    // [srv1, srv2], and a configured server "srv2" matches.
                                    List server = Arrays.asList(lp.getServers().toLowerCase().split(";"));
                                    if (!sample) {
                                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-> servers supported  : " + server);
                                    }

                                    List database = Arrays.asList(lp.getDatabases().toLowerCase().split(";"));
                                    if (!sample) {
                                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-> databases supported: " + database);
                                    }

                                    // with SSH tunneling, the tunneling server is the one that must be licensed
                                    if ((!AppContext.applicationPropsAlt.isSshTunnelingEnabled() && server.contains(AppContext.applicationPropsAlt.server.toLowerCase()))
                                            || (AppContext.applicationPropsAlt.isSshTunnelingEnabled() && server.contains(AppContext.applicationPropsAlt.getSshTunnelingServer().toLowerCase()))) {
                                        // The server gate uses the tunneling server name when SSH
                                        // tunneling is on and the configured server otherwise;
                                        // failing it gives 1105. Failing this database-name gate
                                        // gives 1106.
                                        if (database.contains(AppContext.applicationPropsAlt.name.toLowerCase())) {
                                            // The version check passes when the license version is
                                            // empty or a prefix of "15": "", "1" and "15" pass,
                                            // while "16" and "5" don't. A failure records the
                                            // only-valid-for message.
                                            if ("15".startsWith(lp.getVersion()) || lp.getVersion().length() == 0) {
                                                // maxval=0 means NO limit for the number of users and time limit is the only one that matters.
                                                int maxval = 0;
                                                // A missing or non-numeric max-users value is
                                                // swallowed and leaves maxval at 0, meaning no user
                                                // limit. A zero or negative number is treated the
                                                // same way by the test below.
                                                try {
                                                    maxval = (Integer.parseInt(lp.getMaxUsers()));
                                                } catch (NumberFormatException ex) {
                                                } catch (NullPointerException ex) {
                                                }

                                                if (maxval > 0) {
                                                    // A count equal to the limit still passes. With
                                                    // limit 10, a count of 10 is accepted and 11 goes to
                                                    // the too-many-users branch.
                                                    if (nu <= maxval) {
                                                        if (CCalendarUtils.stringToCalendar(lp.getEndDate()).getTimeInMillis() < mt) {
                                                            if (!sample) {
                                                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                            }

                                                            if (!sample) {
                                                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") " + nu + "/" + maxval + " users EXPIRED!!!!!! (please, renew your license by contacting us at <code>sales@zenrano.com<code>)");
                                                            }

                                                            if (!sample) {
                                                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                            }
                                                            AppContext.invalidPlugins.put(type, "INVALID license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") " + nu + "/" + maxval + " users EXPIRED!!!!!! (please, renew your license by contacting us at <code>sales@zenrano.com</code>)");
                                                            // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one
                                                            // week, and still fits in an int. When the latest
                                                            // event is more than a week ahead of the clock, this
                                                            // warning replaces the expiry message for the
                                                            // plugin.
                                                            if (mt - ct > 7 * 24 * 60 * 60 * 1000) {
                                                                AppContext.invalidPlugins.put(type, "WARNING: you have events recorded in the future in your database. You may have some users who voluntarily changed their computer's date in the future at one point or your computer has an incorrect date in the past. Please, check the audit log to track incorrect records in the future and ensure your computer is on time!");

                                                            }
                                                            // info for UI
                                                            disabledLicenses.add("[" + type + "]: Registered license EXPIRED!!!");
                                                        } else {
                                                            if (!sample) {
                                                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                            }
                                                            if (!sample) {
                                                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: Registered license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") " + nu + "/" + maxval + " users - remaining time: " + lp.getRemainingTime(mt));
                                                            }
                                                            if (!sample) {
                                                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                            }
                                                            // The enabled text includes the registrant, license
                                                            // id, user count over limit and remaining time, as
                                                            // shown in the plugin listing.
                                                            AppContext.enabledPlugins.put(type, "Registered license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") " + nu + "/" + maxval + " users - remaining time: " + lp.getRemainingTime(mt));
                                                            // info for UI
                                                            if (lp.getRemainingDays(mt) < 40) {
                                                                expiringLicenses.add("[" + type + "]: Registered license - will expire in " + lp.getRemainingTime(mt));
                                                            }
                                                        }
                                                    } else {
                                                        // too many users
                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                        }

                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - max number of users reached: " + maxval + "!!! (please, disable a few users or upgrade your license by contacting us at <code>sales@zenrano.com</code>)");
                                                        }

                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                        }

                                                        // Too many users rejects the plugin whatever its end
                                                        // date, since the date test is inside the
                                                        // within-limit branch.
                                                        AppContext.invalidPlugins.put(type, "INVALID license - max number of users reached: " + maxval + "!!! (please, disable a few users or upgrade your license by contacting us at <code>sales@zenrano.com</code>)");

                                                        disabledLicenses.add("[" + type + "]: Registered license - max number of users reached: " + maxval);
                                                    }
                                                } else {
                                                    // no limit of users
                                                    if (CCalendarUtils.stringToCalendar(lp.getEndDate()).getTimeInMillis() < mt) {
                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                        }

                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") - no limit of users - EXPIRED!!!!!! (please, renew your license by contacting us at <code>sales@zenrano.com<code>)");
                                                        }

                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                        }

                                                        AppContext.invalidPlugins.put(type, "INVALID license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") " + AppContext.enabledUserCount + "/" + maxval + " users - EXPIRED!!!!!! (please, renew your license by contacting us at <code>sales@zenrano.com</code>)");
                                                        if (mt - ct > 7 * 24 * 60 * 60 * 1000) {
                                                            AppContext.invalidPlugins.put(type, "WARNING: you have events recorded in the future in your database. You may have some users who voluntarily changed their computer's date in the future at one point or your computer has an incorrect date in the past. Please, check the audit log to track incorrect records in the future and ensure your computer is on time!");

                                                        }
                                                        disabledLicenses.add("[" + type + "]: Registered license EXPIRED!!!");
                                                    } else {
                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                        }

                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: Registered license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") - no limit of users users - remaining time: " + lp.getRemainingTime(mt));
                                                        }

                                                        if (!sample) {
                                                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                        }

                                                        AppContext.enabledPlugins.put(type, "Registered license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") - no limit of users - remaining time: " + lp.getRemainingTime(mt));
                                                        // info for UI
                                                        if (lp.getRemainingDays(mt) < 30) {
                                                            expiringLicenses.add("[" + type + "]: Registered license - will expire in " + lp.getRemainingTime(mt));

                                                        }
                                                    }
                                                }
                                            } else {
                                                if (!sample) {
                                                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                }

                                                if (!sample) {
                                                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - only valid for XStudio " + lp.getVersion() + "!!! (please, restore an older version of XStudio or renew your license by contacting us at <code>sales@zenrano.com</code>)");
                                                }

                                                if (!sample) {
                                                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                                }

                                                AppContext.invalidPlugins.put(type, "INVALID license - only valid for XStudio " + lp.getVersion() + "!!! (please, restore an older version of XStudio or renew your license by contacting us at <code>sales@zenrano.com</code>)");
                                                disabledLicenses.add("[" + type + "]: Registered license - only valid for XStudio " + lp.getVersion());
                                            }
                                        } else {
                                            if (!sample) {
                                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - error code 1106 DN (please contact <code>support@zenrano.com</code>)");
                                            }
                                            disabledLicenses.add("[" + type + "]: INVALID license - error code 1106 DN");
                                        }
                                    } else {
                                        if (!sample) {
                                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - error code 1105 SN (please contact <code>support@zenrano.com</code>)");
                                        }
                                        disabledLicenses.add("[" + type + "]: INVALID license - error code 1105 SN");
                                    }
                                }
                            } else {
                                if (!sample) {
                                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - error code 1104");
                                }
                                disabledLicenses.add("[" + type + "]: INVALID license - error code 1104");
                            }
                        } else {
                            if (!sample) {
                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - error code 1103");
                            }
                            disabledLicenses.add("[" + type + "]: INVALID license - error code 1103");
                        }
                    } else {
                        if (!sample) {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type + "]: INVALID license - error code 1102");
                        }
                        disabledLicenses.add("[" + type + "]: INVALID license - error code 1102");
                    }
                } else {
                    if (!sample) {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + key + "]: INVALID entry in plugin.conf");
                    }
                }
            }

            // displaying the list of disabled licenses
            if (disabledLicenses.size() > 0) {
                // With sample true nothing is printed, so this summary goes to standard error only
                // on full runs.
                if (!sample) {
                    System.err.println("-------------------------------------------------------");
                }

                if (!sample) {
                    System.err.println("License DISABLED: " + disabledLicenses);
                }

                if (!sample) {
                    System.err.println("-------------------------------------------------------");
                }

            }

            // displaying the list of expiring licenses
            if (expiringLicenses.size() > 0) {
                if (!sample) {
                    System.err.println("-------------------------------------------------------");
                }

                if (!sample) {
                    System.err.println("License about to be DISABLED: " + expiringLicenses);
                }

                if (!sample) {
                    System.err.println("-------------------------------------------------------");
                }

            }

        }

        // support packages include the ALM plugins
        if (AppContext.enabledPlugins.get("SUPPORT_SILVER") != null) {
            // Each support-package entry sets almLicensed and adds bundled plugin entries that
            // quote the package's own text. Later packages overwrite the entries of earlier ones,
            // so with both silver and platinum present the platinum text wins.
            AppContext.almLicensed = true;
            AppContext.enabledPlugins.put("ZENRANO_ALM", "Included within the XStudio Professional License / " + AppContext.enabledPlugins.get("SUPPORT_SILVER"));
            AppContext.enabledPlugins.put("ZENRANO_DOC", "Included within the XStudio Professional License / " + AppContext.enabledPlugins.get("SUPPORT_SILVER"));
        }
        if (AppContext.enabledPlugins.get("SUPPORT_GOLD") != null) {
            AppContext.almLicensed = true;
            AppContext.enabledPlugins.put("ZENRANO_ALM", "Included within the XStudio Business License / " + AppContext.enabledPlugins.get("SUPPORT_GOLD"));
            AppContext.enabledPlugins.put("ZENRANO_REG", "Included within the XStudio Business License / " + AppContext.enabledPlugins.get("SUPPORT_GOLD"));
            AppContext.enabledPlugins.put("ZENRANO_DOC", "Included within the XStudio Business License / " + AppContext.enabledPlugins.get("SUPPORT_GOLD"));
        }
        if (AppContext.enabledPlugins.get("SUPPORT_PLATINUM") != null) {
            AppContext.almLicensed = true;
            AppContext.enabledPlugins.put("ZENRANO_ALM", "Included within the XStudio Enterprise License / " + AppContext.enabledPlugins.get("SUPPORT_PLATINUM"));
            AppContext.enabledPlugins.put("ZENRANO_REG", "Included within the XStudio Enterprise License / " + AppContext.enabledPlugins.get("SUPPORT_PLATINUM"));
            AppContext.enabledPlugins.put("ZENRANO_DOC", "Included within the XStudio Enterprise License / " + AppContext.enabledPlugins.get("SUPPORT_PLATINUM"));
            AppContext.enabledPlugins.put("ZENRANO_SSO", "Included within the XStudio Enterprise License / " + AppContext.enabledPlugins.get("SUPPORT_PLATINUM"));
        }

        // This bundle adds the same set of entries as the platinum package, with its own label.
        if (AppContext.enabledPlugins.get("QALMED_LICENSE") != null) {
            AppContext.almLicensed = true;
            AppContext.enabledPlugins.put("ZENRANO_ALM", "Included within the QALMED License / " + AppContext.enabledPlugins.get("QALMED_LICENSE"));
            AppContext.enabledPlugins.put("ZENRANO_REG", "Included within the QALMED License / " + AppContext.enabledPlugins.get("QALMED_LICENSE"));
            AppContext.enabledPlugins.put("ZENRANO_DOC", "Included within the QALMED License / " + AppContext.enabledPlugins.get("QALMED_LICENSE"));
            AppContext.enabledPlugins.put("ZENRANO_SSO", "Included within the QALMED License / " + AppContext.enabledPlugins.get("QALMED_LICENSE"));
        }

        // A directly licensed ALM entry also sets the flag. This test and the next one decide
        // almLicensed and the return value.
        if (AppContext.enabledPlugins.get("ZENRANO_ALM") != null) {
            AppContext.almLicensed = true;
        }

        if (AppContext.enabledPlugins.get("ZENRANO_ALM") != null) {
            valid = true;
        }

        // pluginProps can be null here, so the final trace is wrapped and its NullPointerException
        // ignored.
        try {
            if (!sample) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Entries in plugin.conf: " + AppContext.pluginProps.getProperties().keySet());
            }
            if (!sample) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Enabled plugins: " + AppContext.enabledPlugins.keySet());
            }
        } catch (Exception ex) {
        }

        return valid;
    }

    /**
     * Validates one license line of the form "license.plugin.<type>=<record>" for the given type
     * and returns null when it is valid, or one error sentence. It does not touch enabledPlugins
     * or invalidPlugins. Unlike validateLicenses it applies no trial, version or user-count rule:
     * after the record, type, server and database gates, only the end date is checked against mt.
     */
    public static String checkSingleLicense(String type, String rec) {
        rec = rec.trim();
        String error = null;

        long ct = CCalendarUtils.getCurrentTimeMillis();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "ct: " + CCalendarUtils.millisTimeToDateString(ct));
        long dt = ServiceLocator.getSelectEngine().getLatestEventTime();
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "dt: " + CCalendarUtils.millisTimeToDateString(dt));
        // mt is computed as in validateLicenses, the later of the clock and the latest event time.
        long mt = Math.max(ct, dt);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "mt: " + CCalendarUtils.millisTimeToDateString(mt));

        // The line must contain '=', otherwise parts[1] throws ArrayIndexOutOfBoundsException,
        // which is not caught. Only the segment between the first '=' and any second '=' is used
        // as the record.
        String[] parts = rec.split("=");
        String type2 = parts[0];
        String rec2 = parts[1];

        // This is a prefix test on the key. Type "AB" also passes for a line starting with
        // "license.plugin.ABC", and such a record is then stopped by the plugin-type comparison
        // with code 1104.
        if (rec.indexOf("license.plugin." + type) == 0) {
            LicenseRecord record = new LicenseRecord(rec2);
            if (record.isValid()) {
                LicenseProperties lp = record.getLicenseProperties();
                if (lp.getPluginType().equals(type)) {

                    List server = Arrays.asList(lp.getServers().toLowerCase().split(";"));
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-> servers supported  : " + server);
                    List database = Arrays.asList(lp.getDatabases().toLowerCase().split(";"));
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-> databases supported: " + database);

                    // with SSH tunneling, the tunneling server is the one that must be licensed
                    if ((!AppContext.applicationPropsAlt.isSshTunnelingEnabled() && server.contains(AppContext.applicationPropsAlt.server.toLowerCase()))
                            || (AppContext.applicationPropsAlt.isSshTunnelingEnabled() && server.contains(AppContext.applicationPropsAlt.getSshTunnelingServer().toLowerCase()))) {
                        if (database.contains(AppContext.applicationPropsAlt.name.toLowerCase())) {
                            // An end date before mt is the only failure left once the server and
                            // database gates pass; a valid line leaves error null.
                            if (CCalendarUtils.stringToCalendar(lp.getEndDate()).getTimeInMillis() < mt) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[" + type2 + "]: INVALID license - registered for " + lp.getRegisteredTo() + " (" + lp.getLicenseId() + ") EXPIRED!!!!!! (please, renew your license by contacting us at <code>sales@zenrano.com<code>)");
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "----------------------------------------------------------------------------");

                                error = "Expired license (end of validity: " + lp.getEndDate() + ")";
                            }
                        } else {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type2 + "]: INVALID license - error code 1106 DN (please contact <code>support@zenrano.com</code>)");
                            error = "INVALID license - error code 1106 DN";
                        }
                    } else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type2 + "]: INVALID license - error code 1105 SN (please contact <code>support@zenrano.com</code>)");
                        error = "INVALID license - error code 1105 SN";
                    }
                } else {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type2 + "]: INVALID license - error code 1104");
                    error = "INVALID license - error code 1104";
                }
            } else {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type2 + "]: INVALID license - error code 1103");
                error = "INVALID license - error code 1103";
            }
        } else {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[" + type2 + "]: INVALID entry in plugin.conf");
            error = "INVALID entry in license key";
        }

        // Traces only. A null pluginProps or enabledPlugins is ignored.
        try {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Entries in plugin.conf: " + AppContext.pluginProps.getProperties().keySet());
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[main          ]  ", "Enabled plugins: " + AppContext.enabledPlugins.keySet());
        } catch (Exception ex) {
        }

        return error;
    }

    /**
     * Accepts a single-use login token for iUserName and returns null, or an ApiResponses.error
     * JSON. The token is turned into bytes by ByteConverter and back into text. The decoded text
     * must hold at least three '_'-separated fields: the first is the user name and the third an
     * epoch-millisecond issue time. Fewer fields or a non-numeric time throw and are not caught.
     */
    public static String validateUserToken(String iToken, String iUserName) {
        // The current time is taken in UTC milliseconds, the same scale as the time field in the
        // token.
        long localTime = CCalendarUtils.getCurrentTimeMillisUTC();
        String newUserNameSecondTime;
        String tokenTime;
        String newtoken = CConversionUtils.byteArrayToString(ByteConverter.toBytes(iToken));

        String[] result = newtoken.split("_");
        newUserNameSecondTime = result[0];
        tokenTime = result[2];

        // 1- the token must not have been used already
        if (!CServer.usedTokens.contains(iToken)) {
            // The lookup uses the raw token as received, the same value added to
            // CServer.usedTokens at the end.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "This token is not blacklisted");

        } else {
            return ApiResponses.error("This token has already been used!");
        }

        // 2- the user name of the request must be the one stored in the token
        if (iUserName.equals(newUserNameSecondTime)) {
            // The names are compared case-sensitively.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "username match");
        } else {
            return ApiResponses.error("Invalid token: username does not match!");
        }

        // 3- the token is valid for one hour
        long tokenTime_long = Long.parseLong(tokenTime);
        // The limit is 3,600,000 ms. Example: issued at 1,000 and checked at 3,000,000 gives
        // 2,999,000, still valid; checked at 3,601,000 the difference equals the limit and the
        // token is rejected.
        if (localTime - tokenTime_long < (1 * 60 * 60 * 1000)) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "token is still valid: remaining time=" + (localTime - tokenTime_long));
        } else {
            return ApiResponses.error("Invalid token: token expired!");
        }

        // the token is spent
        CServer.usedTokens.add(iToken);
        // A token is marked used only after all three checks pass, so a rejected token is not
        // recorded as used.
        return null;
    }

    /**
     * Returns the license id from a "key=record" line, or null when the record is invalid or any
     * step throws, such as a line without '='.
     */
    public static String getLicenseId(String rec) {
        // returns null if the license is not valid
        rec = rec.trim();

        try {
            String[] parts = rec.split("=");
            String type = parts[0];
            rec = parts[1];

            LicenseRecord record = new LicenseRecord(rec);
            if (!record.isValid()) {
                return null;
            } else {
                LicenseProperties lp = record.getLicenseProperties();
                return lp.getLicenseId();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same parsing as getLicenseId, returning the serial from the license properties instead, or
     * null.
     */
    public static String getLicenseSerial(String rec) {
        // returns null if the license is not valid
        rec = rec.trim();

        try {
            String[] parts = rec.split("=");
            String type = parts[0];
            rec = parts[1];

            LicenseRecord record = new LicenseRecord(rec);
            if (!record.isValid()) {
                return null;
            } else {
                LicenseProperties lp = record.getLicenseProperties();
                return lp.getSerial();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    // stores the rights in the session attributes
    public static String getCurrentUserActionRights(HttpSession session) {
        String userId;
        Vector teamIds;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user action rights for currently logged user...");
        // user_id is turned into text whatever its stored type; a missing attribute gives the
        // no-user error.
        userId = session.getAttribute("user_id") == null ? null : "" + session.getAttribute("user_id");

        if (userId == null) {
            return ApiResponses.error("no user logged in!");
        }

        // Unlike the cache methods there is no fallback to team_ids, so a session without a filter
        // gets an error.
        teamIds = (Vector) session.getAttribute("filtered_team_ids");

        if (teamIds == null) {
            return ApiResponses.error("no team filter in!");
        }

        // Rights are loaded for the first filtered team and saved to the session. An empty
        // filtered vector throws ArrayIndexOutOfBoundsException here.
        return getUserActionRights(session, userId, "" + teamIds.get(0), true);
    }

    /**
     * Looks up the user's profile on teamId and returns a JSON with its id, name, modules and
     * actions. When saveSessionAttribute is true it also stores them as session attributes. Stored
     * rights are checked against the profile name, digest and version before use, and any failure
     * returns a fixed error-code message. A profile with an empty name falls back to a built-in
     * rights string and the name "-".
     */
    public static String getUserActionRights(HttpSession session, String userId, String teamId, boolean saveSessionAttribute) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user action rights for user " + userId + " and team " + teamId + "...");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{COMMON        }  ", "saveSessionAttribute=" + saveSessionAttribute);

        String currentUserProfileId = ServiceLocator.getSelectEngine().getUserProfileId(userId, teamId);

        String currentUserProfileName = ServiceLocator.getSelectEngine().getUserProfileName(userId, teamId);

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{COMMON        }  ", "currentUserProfileId=" + currentUserProfileId);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{COMMON        }  ", "currentUserProfileName=" + currentUserProfileName);
        // A null or blank profile id means the user has no role on this team, which stops the
        // login in authenticateUser2 and authenticateBearerToken.
        if (currentUserProfileId == null || currentUserProfileId.trim().length() == 0) {
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "The user has no role on this team!" + "\"}";
        } else {
            String currentUserRights = null;
            RightsProfile rights = null;

            // retrieving and testing current user's action rights
            if (currentUserProfileName.length() > 0) {
                // The rights record is fetched for the same user and team pair as the profile and
                // must be tied to the profile name through matchesProfile.
                currentUserRights = ServiceLocator.getSelectEngine().getUserProfileRights(userId, teamId);
                rights = new RightsProfile(currentUserRights);
                if (!rights.matchesProfile(currentUserProfileName)) {
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 104" + "\"}";
                }

                if (!rights.isDigestValid()) {
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 101" + "\"}";
                }

                if (!rights.isVersionValid()) {
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 103" + "\"}";
                }

                // A record that passes the checks but yields empty rights text is rejected as
                // well.
                if ("".equals(rights.getRights())) {
                    return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 111" + "\"}";
                }
            } else {
                // no profile: default action rights
                currentUserProfileName = "-";
                // The built-in string goes through RightsProfile like a stored one, but none of
                // the four checks above are applied to it.
                currentUserRights = "EAAC783DBFA1C1112AE4D43EE14F064EE5C32026AC3F842D95EC756A01";
                rights = new RightsProfile(currentUserRights);
            }
            String currentUserActionRights = rights.getRights();
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{COMMON        }  ", "action rights = " + currentUserActionRights);

            // "modules:actions"
            String tmpString[] = currentUserActionRights.split(":");

            // The rights text is "modules:actions" with comma-separated numbers. "1,2:5,6" gives
            // modules [1,2] and actions [5,6]. "1,2" or "1,2:" has no second element, since split
            // drops trailing empties, so actions stays "" and becomes [].
            String modulesString = "";
            try {
                modulesString = tmpString[0];
            } catch (Exception ex) {
            }

            String actionsString = "";
            try {
                actionsString = tmpString[1];
            } catch (Exception ex) {
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            buffer.append("\"result\":\"success\",");
            // profileId and both lists are inserted unquoted, so the JSON holds numbers only when
            // the ids are numeric. The profile name goes through escapeJsonValue.
            buffer.append("\"profileId\":" + currentUserProfileId + ",");
            buffer.append("\"profileName\":\"" + CTextUtils.escapeJsonValue(currentUserProfileName) + "\",");

            buffer.append("\"modules\":[" + modulesString + "],");
            buffer.append("\"actions\":[" + actionsString + "]");

            buffer.append("}");

            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{COMMON        }  ", "saving Session Attribute : modules=" + modulesString);
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{COMMON        }  ", "saving Session Attribute : actions=" + actionsString);

            // The session copies are Integer vectors converted from the same comma-separated text,
            // stored together with the profile name.
            if (saveSessionAttribute) {
                synchronized (session) {
                    session.setAttribute("user_profile", currentUserProfileName);
                    session.setAttribute("user_rights_modules", CConversionUtils.delimitedStringToIntegerVector(modulesString));
                    session.setAttribute("user_rights_actions", CConversionUtils.delimitedStringToIntegerVector(actionsString));
                }

            }
            return buffer.toString();
        }
    }

    /**
     * Saves the user's teams to the session and selects the first one as the active filter.
     * team_ids keeps the vector passed in, filtered_team_ids gets a new vector holding only its
     * first element, and timetag_id is set to 10. Code here that needs a team takes the first
     * filtered one, so the order of tmp decides the starting team. An empty vector stores nothing
     * and returns the error JSON.
     */
    public static String storeTeamIds(HttpSession usersession, String userId, Vector tmp) {
        Vector tmp2 = new Vector();
        if (tmp.size() > 0) {
            tmp2.add((Integer) tmp.get(0));
            synchronized (usersession) {
                usersession.setAttribute("team_ids", tmp);
                usersession.setAttribute("filtered_team_ids", tmp2);			// vector with only the first team ID
                usersession.setAttribute("timetag_id", 10);   // reset the timetag

            }

            return null;
        }

        return ApiResponses.error("You're apparently not member of any team.<br/>Please ask your admin to assign you a role (which is a combination of a profile on a specific team).");
    }

    /**
     * Builds per-user requirement connector engines and stores them in the session as
     * thirdparty.requirement.engine.<index>. For each configured connector it starts from the
     * global settings. It uses the session's user_name and user_password when the connector is set
     * to use the user's login, then applies any non-blank user preference field by field. An
     * engine is stored only when one of those two cases applied and the selection string is one of
     * the five handled here.
     */
    public static void setRequirementEnginesInSession(HttpSession usersession, CUserPreferencesConfProperties preferences) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-------------- setRequirementEnginesInSession ---------------");

        for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "requirement connector " + (i + 1) + "/" + AppContext.requirementPropsAlt.nbConnectors);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "requirement type: " + AppContext.requirementConnectorTypes[i]);
            String url = AppContext.requirementPropsAlt.urlXmlRpcServer[i];
            String urlPostfixIssues = AppContext.requirementPropsAlt.urlXmlRpcServerPostfixIssues[i];
            String urlPostfixProjects = AppContext.requirementPropsAlt.urlXmlRpcServerPostfixProjects[i];
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "requirement url: " + url);

            // Connectors whose type is 1 or 2 get nothing stored; every other index goes through
            // the credential and preference steps.
            if (AppContext.requirementConnectorTypes[i] == 1
                    || AppContext.requirementConnectorTypes[i] == 2) {
                // no need to connect anywhere
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Integrated or generic requirement => not storing any data in session");
            } else {
                // Global per-connector values are the starting point; each may be replaced below.
                String tmpFilterProjects = AppContext.requirementPropsAlt.filterProjects[i];
                String tmpFilterStatuses = AppContext.requirementPropsAlt.filterStatus[i];
                String tmpFilterIssueTypes = AppContext.requirementPropsAlt.filterIssueTypes[i];
                String tmpFilterCustomArguments = AppContext.requirementPropsAlt.filterCustomArgument[i];
                String tmpCustomFields = AppContext.requirementPropsAlt.customFields[i];

                String tmpUsername = AppContext.requirementPropsAlt.username[i];
                String tmpPassword = AppContext.requirementPropsAlt.getPassword(i);

                boolean sessionBasedCredentials = false;
                // The authentication setting is matched by its exact display text, so any other
                // wording keeps the global username and password. The session values are whatever
                // the login stored, and a session without user_password gives null here.
                if (AppContext.requirementPropsAlt.authentication[i].equals("User's login credentials (XStudio or LDAP/Active Directory)")) {
                    sessionBasedCredentials = true;
                    tmpUsername = (String) usersession.getAttribute("user_name");
                    tmpPassword = (String) usersession.getAttribute("user_password");
                }

                try {
                    // Overrides apply only when user settings are enabled for this index. Each
                    // non-blank field replaces its global value and forces a session engine.
                    // Preference arrays shorter than the connector count throw inside the try; the
                    // catch keeps the overrides made before the throw and carries on with this
                    // connector.
                    if (preferences != null && preferences.thirdPartyRequirementUserBasedSettingsEnabled != null && preferences.thirdPartyRequirementUserBasedSettingsEnabled[i] == true) {
                        if (preferences.thirdPartyRequirementFilterProjects[i] != null && preferences.thirdPartyRequirementFilterProjects[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterProjects = preferences.thirdPartyRequirementFilterProjects[i];
                        }

                        if (preferences.thirdPartyRequirementFilterStatus[i] != null && preferences.thirdPartyRequirementFilterStatus[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterStatuses = preferences.thirdPartyRequirementFilterStatus[i];
                        }

                        if (preferences.thirdPartyRequirementFilterIssueTypes[i] != null && preferences.thirdPartyRequirementFilterIssueTypes[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterIssueTypes = preferences.thirdPartyRequirementFilterIssueTypes[i];
                        }

                        if (preferences.thirdPartyRequirementFilterCustomArgument[i] != null && preferences.thirdPartyRequirementFilterCustomArgument[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterCustomArguments = preferences.thirdPartyRequirementFilterCustomArgument[i];

                        }
                        if (preferences.thirdPartyRequirementUsername[i] != null && preferences.thirdPartyRequirementUsername[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpUsername = preferences.thirdPartyRequirementUsername[i];
                        }

                        if (preferences.thirdPartyRequirementPassword[i] != null && preferences.thirdPartyRequirementPassword[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            // The password comes from getThirdPartyRequirementPassword(i), not
                            // from the array entry, which is only tested for a value.
                            tmpPassword = preferences.getThirdPartyRequirementPassword(i);
                        }

                        if (preferences.thirdPartyRequirementCustomFields[i] != null && preferences.thirdPartyRequirementCustomFields[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpCustomFields = preferences.thirdPartyRequirementCustomFields[i];
                        }
                    }
                } catch (Exception ex) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "Couldn't parse appropriate user preference for this requirement connector!");
                }

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: URL                = " + url);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: URL PF Issues      = " + urlPostfixIssues);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: URL PF Projects    = " + urlPostfixProjects);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: Username           = " + tmpUsername);

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: Filter Projects    = " + tmpFilterProjects);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: Filter Status      = " + tmpFilterStatuses);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: Filter Issue Types = " + tmpFilterIssueTypes);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: Filter custom arg  = " + tmpFilterCustomArguments);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement connector: custom fields      = " + tmpCustomFields);

                // Both the credential switch and any preference override set the flag, so either
                // one leads to a per-session engine.
                if (sessionBasedCredentials) {
                    // user-specific settings: the engine is stored in the session
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "Requirement: a user customized engine is required");
                    RequirementEngine engine = null;
                    // Selections are matched by exact string. An unmatched selection leaves engine
                    // null, and nothing is stored for this index.
                    if (AppContext.requirementPropsAlt.requirementSelection[i].equals("JIRA 6.4+ (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "requirement database type: REQUIREMENT_NAME_JIRA_REST_6_4_X");
                        engine = new JiraRest64Requirements(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments, tmpCustomFields);
                    } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("JIRA 11+ (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "requirement database type: REQUIREMENT_NAME_JIRA_REST_11_X");
                        engine = new JiraRequirementEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments, tmpCustomFields);
                    } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("VersionOne")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "requirement database type: REQUIREMENT_NAME_VERSIONONE_1_X");
                        // nb param currently not used = urlPostfixIssues, tmpCustomFields
                        engine = new VersionOneRequirements(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("Redmine (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "requirement database type: REQUIREMENT_NAME_REDMINE_3_X");
                        // nb param currently not used = urlPostfixIssues, tmpCustomFields
                        engine = new RedmineRequirementEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    } else if (AppContext.requirementPropsAlt.requirementSelection[i].equals("GitLab (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "requirement database type: REQUIREMENT_NAME_GITLAB_15_X");
                        // This engine class also receives urlPostfixIssues, unlike the other
                        // requirement engines built here.
                        engine = new GitLabRequirementEngine(i, url, urlPostfixIssues, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    }

                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "requirement engine: " + engine);

                    // storing only initialized engines in the session
                    if (engine != null) {
                        // Stored engine keys carry the connector index, so index 0 is stored as
                        // "thirdparty.requirement.engine.0".
                        usersession.setAttribute("thirdparty.requirement.engine." + i, engine);
                    }
                } else {
                    // the default engine is used, nothing to store
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Requirement: no need for a user customized engine");
                }
            }
        }
    }

    /**
     * Follows the same per-connector procedure as setRequirementEnginesInSession over the
     * bug-tracking settings and preferences, storing engines as
     * thirdparty.bugtracking.engine.<index>. Ten selection strings are handled, two of them
     * building the same engine class.
     */
    public static void setBugtrackingEnginesInSession(HttpSession usersession, CUserPreferencesConfProperties preferences) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-------------- setBugtrackingEnginesInSession ---------------");

        for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "-------------------------------------------------------------");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "bugtracking connector " + (i + 1) + "/" + AppContext.bugTrackingPropsAlt.nbConnectors);
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "bugtracking type: " + AppContext.bugTrackingConnectorTypes[i]);
            String url = AppContext.bugTrackingPropsAlt.urlXmlRpcServer[i];
            String urlPostfixIssues = AppContext.bugTrackingPropsAlt.urlXmlRpcServerPostfixIssues[i];
            String urlPostfixProjects = AppContext.bugTrackingPropsAlt.urlXmlRpcServerPostfixProjects[i];
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "bugtracking url: " + url);

            // Connector types 1 and 2 are skipped here too.
            if (AppContext.bugTrackingConnectorTypes[i] == 1
                    || AppContext.bugTrackingConnectorTypes[i] == 2) {
                // no need to connect anywhere
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Integrated or generic bugtracking => not storing any data in session");
            } else {
                String tmpFilterProjects = AppContext.bugTrackingPropsAlt.filterProjects[i];
                String tmpFilterStatuses = AppContext.bugTrackingPropsAlt.filterStatus[i];
                String tmpFilterIssueTypes = AppContext.bugTrackingPropsAlt.filterIssueTypes[i];
                String tmpFilterCustomArguments = AppContext.bugTrackingPropsAlt.filterCustomArgument[i];
                String tmpCustomFields = AppContext.bugTrackingPropsAlt.customFields[i];

                String tmpUsername = AppContext.bugTrackingPropsAlt.username[i];
                String tmpPassword = AppContext.bugTrackingPropsAlt.getPassword(i);

                boolean sessionBasedCredentials = false;
                if (AppContext.bugTrackingPropsAlt.authentication[i].equals("User's login credentials (XStudio or LDAP/Active Directory)")) {
                    sessionBasedCredentials = true;
                    tmpUsername = (String) usersession.getAttribute("user_name");
                    tmpPassword = (String) usersession.getAttribute("user_password");
                }

                try {
                    // The override rules match the requirement setup, read from the bug-tracking
                    // preference arrays.
                    if (preferences != null && preferences.thirdPartyBugTrackingUserBasedSettingsEnabled != null && preferences.thirdPartyBugTrackingUserBasedSettingsEnabled[i] == true) {
                        if (preferences.thirdPartyBugTrackingFilterProjects[i] != null && preferences.thirdPartyBugTrackingFilterProjects[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterProjects = preferences.thirdPartyBugTrackingFilterProjects[i];
                        }

                        if (preferences.thirdPartyBugTrackingFilterStatus[i] != null && preferences.thirdPartyBugTrackingFilterStatus[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterStatuses = preferences.thirdPartyBugTrackingFilterStatus[i];
                        }

                        if (preferences.thirdPartyBugTrackingFilterIssueTypes[i] != null && preferences.thirdPartyBugTrackingFilterIssueTypes[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterIssueTypes = preferences.thirdPartyBugTrackingFilterIssueTypes[i];
                        }

                        if (preferences.thirdPartyBugTrackingFilterCustomArgument[i] != null && preferences.thirdPartyBugTrackingFilterCustomArgument[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpFilterCustomArguments = preferences.thirdPartyBugTrackingFilterCustomArgument[i];
                        }

                        if (preferences.thirdPartyBugTrackingUsername[i] != null && preferences.thirdPartyBugTrackingUsername[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpUsername = preferences.thirdPartyBugTrackingUsername[i];
                        }

                        if (preferences.thirdPartyBugTrackingPassword[i] != null && preferences.thirdPartyBugTrackingPassword[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpPassword = preferences.getThirdPartyBugTrackingPassword(i);
                        }

                        if (preferences.thirdPartyBugTrackingCustomFields[i] != null && preferences.thirdPartyBugTrackingCustomFields[i].trim().length() > 0) {
                            sessionBasedCredentials = true;
                            tmpCustomFields = preferences.thirdPartyBugTrackingCustomFields[i];
                        }
                    }
                } catch (Exception ex) {
                    CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "Couldn't parse appropriate user preference for this bug connector!");
                }

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: URL                = " + url);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: URL PF Issues      = " + urlPostfixIssues);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: URL PF Projects    = " + urlPostfixProjects);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: Username           = " + tmpUsername);

                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: Filter Projects    = " + tmpFilterProjects);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: Filter Status      = " + tmpFilterStatuses);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: Filter Issue Types = " + tmpFilterIssueTypes);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: Filter custom arg  = " + tmpFilterCustomArguments);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking connector: custom fields      = " + tmpCustomFields);

                if (sessionBasedCredentials) {
                    // user-specific settings: the engine is stored in the session
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "BugTracking: a user customized engine is required");

                    AbstractIssueReport engine = null;
                    if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("Mantis (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_MANTIS_REST_2_18_X");
                        // This engine gets the password but no username. A username override still
                        // marks the connector as user-specific without reaching the engine.
                        engine = new MantisRestEngine(i, url, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("Bugzilla (XML-RPC)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_BUGZILLA_XMLRPC_3_X");
                        engine = new BugzillaEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("Trac")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_TRAC_0_11_X");
                        engine = new TracQueryEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("JIRA 6.4+ (REST)") || AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("JIRA (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_JIRA_REST_6_4_X");
                        engine = new JiraRestEngine2(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments, tmpCustomFields);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("JIRA 11+ (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_JIRA_REST_11_X");
                        engine = new JiraRestEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments, tmpCustomFields);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("Clearquest")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_CLEARQUEST_7_1_X");
                        // nb param currently not used = urlPostfixIssues, tmpFilterCustomArguments, tmpCustomFields
                        engine = new ClearQuestEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("VersionOne")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_VERSIONONE_1_X");
                        // nb param currently not used = urlPostfixIssues, tmpCustomFields
                        engine = new VersionOneEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("Redmine (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_REDMINE_2_2_X");
                        // nb param currently not used = urlPostfixIssues, tmpCustomFields
                        engine = new RedmineBugTracker(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("YouTrack (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_YOUTRACK_2020_6_X");
                        engine = new YouTrackEngine(i, url, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    } else if (AppContext.bugTrackingPropsAlt.bugTrackingSelection[i].equals("GitLab (REST)")) {
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "bug-tracking database type: BUGTRACKING_NAME_GITLAB_15_X");
                        engine = new GitLabIssueEngine(i, url, urlPostfixIssues, tmpUsername, tmpPassword, tmpFilterProjects, tmpFilterStatuses, tmpFilterIssueTypes, tmpFilterCustomArguments);
                    }
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "bugtracking engine: " + engine);

                    // storing only initialized engines in the session
                    if (engine != null) {
                        // Only a constructed engine is stored, under a key carrying the connector
                        // index.
                        usersession.setAttribute("thirdparty.bugtracking.engine." + i, engine);
                    }
                } else {
                    // the default engine is used, nothing to store
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Bugtracking: no need for a user customized engine");
                }
            }
        }
    }

    /**
     * Returns the rights JSON of a profile by id, with the same digest, version and non-empty
     * checks as getUserActionRights. It does not check that the rights match a profile name, and
     * writes nothing to the session.
     */
    public static String getProfileActionRights(HttpSession session, String profileId) {
        String profileXmlRights;
        String modulesString;
        String actionsString;
        StringBuffer buffer;

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting profile action rights...");

        // retrieving profile action rights
        profileXmlRights = ServiceLocator.getSelectEngine().getProfileRights(profileId);

        RightsProfile rights = new RightsProfile(profileXmlRights);

        // A digest failure is reported before a version failure, using the same codes as
        // getUserActionRights.
        if (!rights.isDigestValid()) {
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 101" + "\"}";
        }
        if (!rights.isVersionValid()) {
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 103" + "\"}";
        } else if ("".equals(rights.getRights())) {
            return "{\"result\": \"" + "failure" + "\", \"message\": \"" + "ERROR: Invalid_rights 111" + "\"}";
        }

        String profileActionRights = rights.getRights();

        // "modules:actions"
        String tmpString[] = profileActionRights.split(":");

        // Same "modules:actions" split as in getUserActionRights; a missing part becomes an empty
        // array.
        modulesString = "";
        try {
            modulesString = tmpString[0];
        } catch (Exception ex) {
        }

        actionsString = "";
        try {
            actionsString = tmpString[1];
        } catch (Exception ex) {
        }

        buffer = new StringBuffer();
        buffer.append("{");
        buffer.append("\"result\":\"success\",");
        // profileId is inserted unquoted, as passed by the caller.
        buffer.append("\"profileId\":" + profileId + ",");
        buffer.append("\"modules\":[" + modulesString + "],");
        buffer.append("\"actions\":[" + actionsString + "]");
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Collects folder, company and category ids for the session and returns them as three JSON
     * arrays under a success result. Folder rights include inherited parent folders; company and
     * category rights are direct ids only.
     */
    public static String getAccessRightsJson(HttpSession session) {
        Vector folderAccessRights = getFolderAccessRights(session);
        Vector companyAccessRights = getCompanyAccessRights(session);
        Vector categoryAccessRights = getCategoryAccessRights(session);

        StringBuffer buffer = new StringBuffer();

        buffer.append("{");
        buffer.append("\"result\":\"success\",");
        buffer.append("\"folders\":" + ApiResponses.toJsonArray(folderAccessRights) + ",");
        buffer.append("\"companies\":" + ApiResponses.toJsonArray(companyAccessRights) + ",");
        buffer.append("\"categories\":" + ApiResponses.toJsonArray(categoryAccessRights));
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Returns the company ids the session may access, or null without a session. With a non-empty
     * filtered_team_ids the rights of those teams are queried; otherwise the user's own rights are
     * used.
     */
    public static Vector getCompanyAccessRights(HttpSession session) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user company access rights...");

        if (session == null) {
            return null;
        }

        String result = null;
        Vector accessRights = new Vector();

        Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");

        // rights of the user, or of the filtered teams
        if (teamIds == null || teamIds.isEmpty()) {
            // user_id is turned into text, so a missing attribute becomes the string "null" in the
            // query.
            String accountId = "" + session.getAttribute("user_id");
            result = ServiceLocator.getSelectEngine().getUserCompanyRights(accountId);
        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Switching to filtered access rights (for companies) with teams: " + teamIds + "...");
            result = ServiceLocator.getSelectEngine().getTeamsCompanyRights(teamIds);
        }

        Document doc = CXmlDocumentFactory.createXMLDoc(result);
        // Every id attribute anywhere in the returned XML is taken, in document order and with
        // duplicates kept.
        final NodeList nodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//@id");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node accessNode = nodes.item(i);
            // A non-numeric id throws NumberFormatException and ends the call.
            int accessId = Integer.parseInt(accessNode.getNodeValue());

            accessRights.add(accessId);
        }

        return accessRights;
    }

    /**
     * Works like getCompanyAccessRights over category rights, with the same filter rule and id
     * parsing.
     */
    public static Vector getCategoryAccessRights(HttpSession session) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user category access rights...");

        if (session == null) {
            return null;
        }

        String result = null;
        Vector accessRights = new Vector();

        Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");

        // rights of the user, or of the filtered teams
        if (teamIds == null || teamIds.isEmpty()) {
            String accountId = "" + session.getAttribute("user_id");
            result = ServiceLocator.getSelectEngine().getUserCategoryRights(accountId);

        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Switching to filtered access rights (for categories) with teams: " + teamIds + "...");
            result = ServiceLocator.getSelectEngine().getTeamsCategoryRights(teamIds);
        }

        Document doc = CXmlDocumentFactory.createXMLDoc(result);
        final NodeList nodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//@id");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node accessNode = nodes.item(i);
            int accessId = Integer.parseInt(accessNode.getNodeValue());

            accessRights.add(accessId);
        }

        return accessRights;
    }

    /**
     * Returns folder ids the session may access, in this order: team or user folder rights, then
     * the user's own folders not already listed, then the user's default folder, then every
     * ancestor reached through the parent map. Returns null without a session.
     */
    public static Vector getFolderAccessRights(HttpSession session) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user folder access rights...");

        if (session == null) {
            return null;
        }

        String result2 = null;
        Vector accessRights = new Vector();

        // The filter rule is the same as for companies: team rights when filtered teams exist,
        // user rights otherwise.
        Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");

        // rights of the user, or of the filtered teams
        if (teamIds == null || teamIds.isEmpty()) {
            String accountId = "" + session.getAttribute("user_id");

            result2 = ServiceLocator.getSelectEngine().getUserFolderRights(accountId);

        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Switching to filtered access rights (for folders) with teams: " + teamIds + "...");

            result2 = ServiceLocator.getSelectEngine().getTeamsFolderRights(teamIds);
        }

        final Document doc2 = CXmlDocumentFactory.createXMLDoc(result2);
        final NodeList accessNodes2 = CXmlDocumentFactory.getNodeObjListFromXPath(doc2, "//@id");

        // The user's own folders and default folder are always read by user id, even when a team
        // filter is active.
        String result3 = ServiceLocator.getSelectEngine().getUserFolders("" + session.getAttribute("user_id"));
        final Document doc3 = CXmlDocumentFactory.createXMLDoc(result3);
        final NodeList accessNodes3 = CXmlDocumentFactory.getNodeObjListFromXPath(doc3, "//@id");

        String defaultFolderId = ServiceLocator.getSelectEngine().getUserDefaultFolderId("" + session.getAttribute("user_id"));

        Vector folderArray = new Vector();

        for (int i = 0; i < accessNodes2.getLength(); i++) {
            Node accessNode = accessNodes2.item(i);
            int accessId = Integer.parseInt(accessNode.getNodeValue());

            folderArray.add(accessId);
        }

        for (int i = 0; i < accessNodes3.getLength(); i++) {
            Node accessNode = accessNodes3.item(i);
            int accessId = Integer.parseInt(accessNode.getNodeValue());
            // Own folders are de-duplicated against the first list; ids within the first list are
            // kept as returned.
            if (!folderArray.contains(accessId)) {
                folderArray.add(accessId);
            }
        }

        // The default folder id is added without a duplicate check and must parse as an int. An
        // empty or non-numeric id throws NumberFormatException.
        folderArray.add(Integer.parseInt(defaultFolderId));
        accessRights.addAll(folderArray);

        // completing with inherited folders...

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[login screen  ]  ", "Computing access rights inheritance...");
        // The map is built from every row of table_folder, pairing folder_id with folder_id_2, and
        // addInheritedFolders uses the descriptor's id as the parent. The whole table is loaded on
        // each call.
        HashMap<Integer, CIdDescriptor> fileToParentsMap = ServiceLocator.getSelectEngine().getIdDescriptorMap((short) 1000, "SELECT folder_id, folder_id_2 FROM table_folder");
        // Ancestors are sought only from folderArray entries and are appended after them, so the
        // result lists direct folders first.
        for (int i = 0; i < folderArray.size(); i++) {
            int folderId = (Integer) folderArray.get(i);
            addInheritedFolders(folderId, fileToParentsMap, accessRights);
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[login screen  ]  ", "- - - - computed access rights: " + accessRights);

        return accessRights;
    }

    /**
     * Returns the external requirement folder ids allowed for one connector, or null when no
     * filtering applies. The admin test uses filtered teams, falling back to all teams. The query
     * itself reads only filtered_team_ids, so without a filter it falls back to the user's own
     * rights rather than to team_ids.
     */
    public static Vector getRequirementFolderAccessRights(HttpSession session, int connectorId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user requirement external folder access rights for connector index=" + connectorId + "...");

        if (session == null) {
            return null;
        }

        Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");
        if (teamIds == null || teamIds.isEmpty()) {
            teamIds = (Vector) session.getAttribute("team_ids");
        }
        // the admin user and team are not filtered
        String accountId = (String) session.getAttribute("user_id");
        // user_id is cast to String, so the attribute must be a String. The 10 in contains is
        // autoboxed and matches only an Integer team id. With neither team attribute set, teamIds
        // is null and this line throws NullPointerException.
        if (!teamIds.contains(10) && !accountId.equals("10")) {
            Vector accessRights = new Vector();

            String result = null;
            teamIds = (Vector) session.getAttribute("filtered_team_ids");

            // rights of the user, or of the filtered teams
            if (teamIds == null || teamIds.isEmpty()) {
                result = ServiceLocator.getSelectEngine().getUserRequirementFolderRights(connectorId, "" + session.getAttribute("user_id"));
            } else {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Switching to filtered access rights (for folders) with teams: " + teamIds + "...");
                result = ServiceLocator.getSelectEngine().getTeamsRequirementFolderRights(connectorId, teamIds);
            }

            // The ids are read from every id attribute of the returned XML, as in the other rights
            // methods.
            final Document doc = CXmlDocumentFactory.createXMLDoc(result);
            final NodeList accessNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//@id");
            if (accessNodes.getLength() > 0) {
                for (int i = 0; i < accessNodes.getLength(); i++) {
                    Node accessNode = accessNodes.item(i);
                    int accessId = Integer.parseInt(accessNode.getNodeValue());
                    accessRights.add(accessId);
                }
            }
            return accessRights;
        }

        // Null here means the caller should not filter, which differs from an empty vector meaning
        // nothing is allowed.
        return null;
    }

    /**
     * Follows the same rules as getRequirementFolderAccessRights over defect folder rights for the
     * connector.
     */
    public static Vector getDefectFolderAccessRights(HttpSession session, int connectorId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Getting user defect external folder access rights for connector index=" + connectorId + "...");

        if (session == null) {
            return null;
        }

        Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");
        if (teamIds == null || teamIds.isEmpty()) {
            teamIds = (Vector) session.getAttribute("team_ids");
        }
        // the admin user and team are not filtered
        String accountId = (String) session.getAttribute("user_id");
        if (!teamIds.contains(10) && !accountId.equals("10")) {
            Vector accessRights = new Vector();
            String result = null;
            teamIds = (Vector) session.getAttribute("filtered_team_ids");

            // rights of the user, or of the filtered teams
            if (teamIds == null || teamIds.isEmpty()) {
                result = ServiceLocator.getSelectEngine().getUserDefectFolderRights(connectorId, "" + session.getAttribute("user_id"));
            } else {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "Switching to filtered access rights (for folders) with teams: " + teamIds + "...");
                result = ServiceLocator.getSelectEngine().getTeamsDefectFolderRights(connectorId, teamIds);
            }

            final Document doc = CXmlDocumentFactory.createXMLDoc(result);
            final NodeList accessNodes = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//@id");
            if (accessNodes.getLength() > 0) {
                for (int i = 0; i < accessNodes.getLength(); i++) {
                    Node accessNode = accessNodes.item(i);
                    int accessId = Integer.parseInt(accessNode.getNodeValue());
                    accessRights.add(accessId);
                }
            }
            return accessRights;
        }
        return null;
    }

    /**
     * Walks from folderId up through the parent map, appending each parent not yet present. It
     * stops at a folder with no entry, at an excluded id, at a parent already in accessRights, or
     * at a folder that is its own parent; the contains test also ends any cycle in the map.
     * Example: 40 with parent 25, whose parent is 7, adds 25 and then stops, since 7 is excluded.
     */
    private static void addInheritedFolders(int folderId, HashMap<Integer, CIdDescriptor> fileToParentsMap, Vector accessRights) {
        CIdDescriptor tmpDescriptor = (CIdDescriptor) fileToParentsMap.get(folderId);
        if (tmpDescriptor != null) {
            int parentId = tmpDescriptor.id;
            // the standard folders (ids 1 to 13) are not added
            if (parentId != 1
                    && parentId != 2
                    && parentId != 3
                    && parentId != 4
                    && parentId != 5
                    && parentId != 6
                    && parentId != 7
                    && parentId != 8
                    && parentId != 9
                    && parentId != 10
                    && parentId != 11
                    && parentId != 12
                    && parentId != 13
                    && !accessRights.contains(parentId)) {
                accessRights.add(parentId);
                // After a parent is added, its own ancestors are sought the same way. A parent
                // already present isn't walked again from here, but the caller's loop walks every
                // folderArray entry itself.
                if (folderId != parentId) {
                    addInheritedFolders(parentId, fileToParentsMap, accessRights);
                }
            }
        }
    }

    /**
     * Removes async contexts that can no longer return their request from every user's list in
     * CServer.orderedCache. The cache's lock is held, so the other context methods here wait.
     * Empty per-user lists stay in the cache.
     */
    public static void clearTimedOutContexts() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "clearing all timed-out contexts stored if any...");

        synchronized (CServer.orderedCache) {
            Set accountIdsInGlobalContext = CServer.orderedCache.keySet();
            int deletedCount = 0;
            // Removal goes through the list iterator, so stored lists must support
            // Iterator.remove; the LinkedList installed by clearContextsForUser does.
            for (Iterator itr = accountIdsInGlobalContext.iterator(); itr.hasNext();) {
                int accountId = (Integer) itr.next();
                List contextsPerUser = (List) CServer.orderedCache.get(accountId);
                if (contextsPerUser != null) {
                    for (Iterator itr2 = contextsPerUser.iterator(); itr2.hasNext();) {
                        AsyncContext callingContext = (AsyncContext) itr2.next();
                        try {
                            // a timed-out context throws here
                            callingContext.getRequest();
                        } catch (Exception ex) {
                            // context not valid or not accessible => we remove it from the store
                            itr2.remove();
                            deletedCount++;
                        }
                    }
                }
            }

            // The count covers removals across all users in this pass.
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "cleared " + deletedCount + " invalid contexts from the store...");
        }
    }

    /**
     * Drops every stored context of a user by replacing the list with an empty LinkedList; the
     * dropped contexts are not completed. A user with no entry is left without one, so this never
     * adds keys.
     */
    public static void clearContextsForUser(int accountId) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "clearing all contexts stored for user " + accountId + "...");

        synchronized (CServer.orderedCache) {
            // replacing any previous record by an empty list
            if (CServer.orderedCache.containsKey(accountId)) {
                CServer.orderedCache.remove(Integer.valueOf(accountId));
                List<AsyncContext> list = new LinkedList();
                CServer.orderedCache.put(accountId, list);
            }
        }
    }

    /**
     * Removes from a user's list the contexts whose request belongs to sessionId, plus any context
     * whose request or session can't be read. None are completed, and other sessions of the same
     * user keep theirs.
     */
    public static void clearContextsForSession(String sessionId, int accountId) {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "clearing any contexts stored for user " + accountId + " and session " + sessionId + "...");

        synchronized (CServer.orderedCache) {
            if (CServer.orderedCache.containsKey(accountId)) {
                List contextList = (List) CServer.orderedCache.get(accountId);

                if (contextList != null) {
                    Iterator iter = contextList.iterator();
                    int i = 1;
                    while (iter.hasNext()) {
                        AsyncContext callingContext = null;

                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "checking session on context #" + i++ + " for user " + accountId + "...");

                        callingContext = (AsyncContext) iter.next();
                        try {
                            // Any exception while reading the request or its session id sends the
                            // context to the catch, where it is removed as invalid.
                            String sessionId2 = ((HttpServletRequest) callingContext.getRequest()).getSession().getId();
                            if (sessionId2 != null && sessionId2.equals(sessionId)) {
                                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "deleting a context for user " + accountId + " and session " + sessionId + "...");
                                iter.remove();
                            }
                        } catch (Exception ex) {
                            // removing invalid contexts
                            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "deleting an invalid context for user " + accountId + " and session " + sessionId + "...");
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like clearContextsForSession, but each matching context is also answered: status 401
     * and an error JSON are written, then complete() ends the request. Invalid contexts are only
     * removed.
     */
    public static void closeContextsForSession(String sessionId, int accountId) {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "closing any contexts stored for user " + accountId + " and session " + sessionId + "...");

        synchronized (CServer.orderedCache) {
            if (CServer.orderedCache.containsKey(accountId)) {
                List contextList = (List) CServer.orderedCache.get(accountId);

                if (contextList != null) {
                    Iterator iter = contextList.iterator();
                    int i = 1;
                    while (iter.hasNext()) {
                        AsyncContext callingContext = null;
                        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "checking session on context #" + i++ + " for user " + accountId + "...");
                        callingContext = (AsyncContext) iter.next();
                        try {
                            String sessionId2 = ((HttpServletRequest) callingContext.getRequest()).getSession().getId();
                            if (sessionId2 != null && sessionId2.equals(sessionId)) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "deleting a context for user " + accountId + " and session " + sessionId + "...");

                                // The context is removed before writing, so it leaves the store
                                // even if the write or complete() throws; that error is printed
                                // and the loop goes on.
                                iter.remove();

                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "WARNING !!! forcing the AsyncContext to return immediately an error that will allow the client to NOT restart a registerForPushNotification()!");

                                try {
                                    ((HttpServletResponse) callingContext.getResponse()).setStatus(401);

                                    PrintWriter out = callingContext.getResponse().getWriter();

                                    out.println(ApiResponses.error("original session has been invalidated"));
                                    out.flush();

                                    callingContext.complete();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {
                            // removing invalid contexts
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "deleting an invalid context for user " + accountId + " and session " + sessionId + "...");
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Traces every session attribute at level 3, masking values whose key contains "assword". That
     * substring matches both "password" and "Password", so user_password and
     * only_update_user_password are both masked. The session lock is held while the names are
     * enumerated.
     */
    public static void logSessionAttributes(HttpSession session) {
        synchronized (session) {
            Enumeration e = session.getAttributeNames();
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] =========================================================================");
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] Session Attributes:");

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();

                // password values are masked
                if (key.contains("assword")) {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] - " + key + " = *****");
                } else {
                    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] - " + key + " = " + session.getAttribute(key));
                }
            }
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] =========================================================================");
        }
    }

    /**
     * True only when sso_session holds Boolean.TRUE. A missing attribute or any other value, such
     * as the string "true", counts as an integrated login.
     */
    public static boolean isSsoSession(HttpSession session) {
        boolean isSsoSession = false;
        synchronized (session) {
            if (Boolean.TRUE.equals(session.getAttribute("sso_session"))) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] sso_session attribute detected ==> SSO login");
                isSsoSession = true;
            } else {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] ==> Integrated login");
            }
        }
        return isSsoSession;

    }

    /**
     * Traces at level 4 the session id of each stored context per user. Unreadable contexts are
     * reported but left in the store; iCaller only labels the trace.
     */
    public static void logContextStore(HttpSession session, String iCaller) {
        List contextList;

        Iterator itr = CServer.orderedCache.keySet().iterator();

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] =========================================================================");
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] Context Store (" + iCaller + "):");

        while (itr.hasNext()) {
            int accountId = (Integer) itr.next();
            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] User: " + accountId);
            contextList = (List) CServer.orderedCache.get(accountId);
            if (contextList != null) {
                for (int i = 0; i < contextList.size(); i++) {
                    try {
                        String sessionId2 = ((HttpServletRequest) ((AsyncContext) contextList.get(i)).getRequest()).getSession().getId();
                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] - session:" + sessionId2);
                    } catch (Exception ex) {
                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] - (not readable context - probably a context that just timed out)");
                    }
                }
            }
        }
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] =========================================================================");
    }

    // ====================================================================
    // Bearer token (API token) authentication
    // ====================================================================
    /**
     * Looks up a Bearer token and returns {userId, username},
     * or null if the token is unknown or revoked.
     */
    private static String[] findBearerTokenUser(String iRawToken) {
        // The raw token is passed as received. A non-null result is read by position in
        // authenticateBearerToken and must have at least two elements.
        return ServiceLocator.getSelectEngine().getBearerTokenUser(iRawToken);
    }

    /**
     * Authenticates a user with a Bearer token. Returns a success JSON
     * with the user id, or a failure JSON.
     */
    public static String authenticateBearerToken(HttpServletRequest iRequest,
                                                 String iRawToken) {
        // Checks run in the same order as the password login: token, enabled flag, teams, license,
        // then the session is built. No password is checked, no failed attempts are counted and no
        // expiry rule applies.
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ",
                ">>> authenticateWithBearerToken()");

        String[] tokenUser = findBearerTokenUser(iRawToken);
        if (tokenUser == null) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ",
                    "Bearer token not found or revoked");
            return "{\"result\": \"" + "failure" + "\", \"message\": \""
                    + "Invalid or revoked Bearer token" + "\"}";
        }

        // Element 0 is the user id and element 1 the user name used for the session, localization
        // and password record.
        String userId   = tokenUser[0];
        String username = tokenUser[1];

        // Same disabled/orphan checks the normal login does
        boolean isDisabled = ServiceLocator.getSelectEngine().getUserEnabledStatus(userId).length() == 0;
        if (isDisabled) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ",
                    "Disabled user: " + userId);
            return "{\"result\": \"" + "failure" + "\", \"message\": \""
                    + "Your account has been disabled" + "\"}";
        }

        // The team vector is reused below for storeTeamIds and for the rights of the first team.
        Vector teamIds = ServiceLocator.getSelectEngine().getUserTeamIds(userId);
        if (teamIds.size() == 0) {
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ",
                    "Orphan user: " + userId);
            return "{\"result\": \"" + "failure" + "\", \"message\": \""
                    + "This user must be associated to at least a team" + "\"}";
        }

        // License gate
        String licenseFail = checkLicense();
        // The license check returns before getSession(true), so a rejected license creates no
        // session.
        if (licenseFail != null) return licenseFail;

        // getSession(true) reuses an existing session, so attributes of an earlier login on it
        // remain unless overwritten below.
        HttpSession session = iRequest.getSession(true);
        session.setMaxInactiveInterval(300);  // short-lived: minutes, not hours

        // bearer_token_auth marks sessions opened this way; the user id and name match what the
        // password login stores.
        synchronized (session) {
            session.setAttribute("user_id", userId);
            session.setAttribute("user_name", username);
            session.setAttribute("bearer_token_auth", Boolean.TRUE);
        }

        // LDAP-managed users have no stored password to put in the session
        boolean isLdap = ServiceLocator.getSelectEngine().getUserLdapFlag(userId).equals("1");
        // For users without the LDAP flag, the clear password from the stored record is placed in
        // user_password, because engines set to use the user's login read it from the session.
        // Users with the flag get no user_password, and those engines receive null.
        if (!isLdap) {
            String passwordHash = ServiceLocator.getSelectEngine().getUserPasswordRecord(username);
            PasswordHash pwh = new PasswordHash(passwordHash);
            String plainPassword = pwh.getPassword();
            if (plainPassword != null) {
                synchronized (session) {
                    session.setAttribute("user_password", plainPassword);
                }
            }
        } else {
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{COMMON        }  ",
                    "user " + userId + " is LDAP-managed: no stored password to derive for this Bearer session");
        }

        // Localization
        setUserLocalization(session, username, "");

        // Team IDs + action rights
        String teamFail = storeTeamIds(session, userId, teamIds);
        // The team vector is already known to be non-empty, so storeTeamIds succeeds; the check
        // follows the password login.
        if (teamFail != null) return teamFail;

        // Load action rights for the user's first team, same as the normal login flow
        String rightsResponse = getUserActionRights(session, userId, "" + teamIds.get(0), true);
        // A user with no profile on the first team ends here with the failure JSON, after the
        // session was already filled.
        if (ApiResponses.isFailure(rightsResponse)) {
            return rightsResponse;
        }

        // Load third-party engine settings
        String thirdParty = ServiceLocator.getSelectEngine().getUserPreferences(userId);
        CUserPreferencesConfProperties userPreferences = null;
        // Preferences are parsed only when non-blank, and null preferences leave the global
        // connector settings in use.
        if (thirdParty != null)  {
            thirdParty = thirdParty.trim();
            if (thirdParty.length() > 0) {
                userPreferences = new CUserPreferencesConfProperties(userId, thirdParty);
            }
        }
        setRequirementEnginesInSession(session, userPreferences);
        setBugtrackingEnginesInSession(session, userPreferences);

        // Default campaign agent
        CampaignSessionApi.getDefaultAgentResponse(session);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ",
                "Bearer token authentication succeeded for userId=" + userId);
        // Unlike the password login, the reply carries no e-mail or locale, and no change entry is
        // recorded.
        return "{\"result\":\"" + "success" + "\", \"userId\":" + userId + "}";
    }

}
