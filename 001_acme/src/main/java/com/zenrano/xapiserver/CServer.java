/*
 * Runs the whole command API as one servlet: init reads the settings files, fills the static
 * AppContext tables, creates the database from a bundled script when it has no user table, loads
 * an optional trigger jar, builds a command table from the public static String methods of the
 * handler classes, and starts two background threads. Each request then passes CORS handling,
 * command extraction, a session check with a Bearer-token fallback (skipped for login commands),
 * reflective dispatch with request parameters bound by name, and a status code chosen from the
 * JSON "result" field. Handlers share the public static caches and session lists declared here,
 * and destroy stops the threads, invalidates known sessions, deregisters JDBC drivers and resets
 * the maps.
 */
package com.zenrano.xapiserver;

import acme.DailyProcessThread;
import acme.FreeConnectionsThread;
import acme.PresetValues;
import acme.ReportExportable;
import acme.AppContext;
import acme.ShortSamples;
import acme.AttachmentManager;
import acme.CampaignSessionTransactions;
import acme.DatabaseSetup;
import acme.SelectEngine;
import acme.ServiceLocator;
import acme.SpecificationTreeBuilder;
import acme.SqlDeleteQueries;
import acme.ThreadUtils;
import acme.TuService;

import com.zenrano.xcommon.CConnectionFactory;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CMailFactory;
import com.zenrano.xcommon.conf_properties.CApplicationConfProperties;
import com.zenrano.xcommon.conf_properties.CBugTrackingConfProperties;
import com.zenrano.xcommon.conf_properties.CPluginConfProperties;
import com.zenrano.xcommon.conf_properties.CRequirementConfProperties;
import com.zenrano.xcommon.conf_properties.CSsoConfProperties;
import com.zenrano.xcommon.utils.network.CLocalFileFactory;
import com.zenrano.xcommon.utils.network.CSmbFactory;
import com.zenrano.xtrigger.CDatabaseConnectionProperties;
import com.zenrano.xtrigger.CTrigger;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state below is static, so every request thread and every handler class sees the same values;
 * the Vector fields are additionally locked on themselves where this class changes them.
 */
@SuppressWarnings("serial")
public class CServer extends HttpServlet implements PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread
{
	/**
	 * Set true only at the end of init, after the threads have started.
	 */
	public static boolean serverRunning = false;
	public static boolean serverClosing = false;

	public static final Object lock = new Object();

	/**
	 * Volatile so that threads other than the one running init see the final true without extra
	 * locking; it is written once, after serverRunning.
	 */
	public static volatile boolean initialized = false;

	public static String lastMessage = "";

	// push context map
	public static volatile LinkedHashMap orderedCache = new LinkedHashMap();

	// when each tree's structure last changed (short tree type -> Long millis UTC)
	public static final java.util.Map treeStructureLastChanges = new java.util.concurrent.ConcurrentHashMap();

	// when each team's access rights last changed (Integer team id -> Long millis UTC)
	public static final java.util.Map lastAccessRightsChanges = new java.util.concurrent.ConcurrentHashMap();

	// sessions known to the server, invalidated on destroy
	public static volatile Vector sessionVector = new Vector();

	// per team: tree caches and their times
	public static volatile HashMap treeCaches = new HashMap();
	public static volatile HashMap treeCacheTimes = new HashMap();

	// one-time tokens already used, tokens for forgotten passwords, sessions whose password was changed
	public static volatile Vector usedTokens = new Vector();
	public static volatile Vector forgottenPasswordTokens = new Vector();
	public static volatile Vector passwordUpdatedSessionIds = new Vector();

	/**
	 * Created and started by init; destroy stops each one and waits for it before invalidating
	 * sessions.
	 */
	private static FreeConnectionsThread freeConnectionsThread = null;
	private static DailyProcessThread dailyProcessThread = null;

	// the classes whose public static methods are the commands
	private static final String[] HANDLER_CLASSES = {"com.zenrano.xapiserver.AuthSessionUtils", "com.zenrano.xapiserver.CampaignSessionApi",
		"com.zenrano.xapiserver.BugTrackingApi", "com.zenrano.xapiserver.RequirementApi", "com.zenrano.xapiserver.SutApiHandler",
		"com.zenrano.xapiserver.AssetApi", "com.zenrano.xapiserver.StatementApi", "com.zenrano.xapiserver.GherkinConverter",
		"com.zenrano.xapiserver.SpecificationApi", "com.zenrano.xapiserver.TestApiHandler"};

	// commands answered without a session
	private static final Set LOGIN_COMMANDS = new HashSet(java.util.Arrays.asList("authenticate"));

	// command names the callers (agent, results publisher) use for a handler method of another name
	private static final String[][] COMMAND_NAMES = {
		{"authenticate", "authenticateUser2"},
		{"_runAllStandardArmedSessions", "runAllArmedSessions"}, {"getScheduleConfigurations", "getScheduleConfig"}, {"getScheduleAgents", "getScheduleInstances"},
		{"_detectFirstAvailableSchedule", "detectFirstAvailableSchedule"}, {"getSessionState", "sessionStatus"},
		{"getSessionAgentState", "agentStatus"}, {"getSessionName", "sessionName"}, {"getSessionOperatorName", "operatorName"},
		{"getSessionOperatorEmail", "operatorEmail"}, {"getSessionContext", "sessionContext"}, {"getSessionIntroduction", "sessionIntroduction"},
		{"getSessionConclusion", "sessionConclusion"}, {"getSessionMonitoring", "monitoringAgentStatus"}, {"getSessionMonitorId", "monitoredServerCount"},
		{"getSessionTestConsolidationStatus", "testResultStatus"}, {"getSessionTestcasesWithStatus", "sessionTestcaseStatuses"},
		{"resetRunningPausedOrTerminatingSessionsAgentStates", "terminateAgentSessions"}, {"resetArmedSessionsAgentStates", "initializeAgentSessions"},
		{"_getTestsFromSessionAndCategory", "getCategoryTests"}, {"getInstanceTestcasesStats", "getResultsStats"},
		{"isInstanceCategoryReady", "isSessionReady"}, {"areAllInstanceCategoryReady", "isSessionReadyForTest"},
		{"updateSessionState", "changeSessionState"}, {"updateSessionAgentState", "setSessionAgent"}, {"updateSessionGeneratedSut", "createSut"},
		{"updateSessionConfigurations", "replaceSessionConfigurations"}, {"updateSessionsFollowers", "addSessionFollowers"},
		{"updateSessionMonitoredServers", "setMonitoredServers"}, {"insertMonitoringResults", "insertSnmpResults"},
		{"insertSessionTestcaseResult", "setTestcaseResult"}, {"insertSessionTestResult", "setTestResult"},
		{"insertSessionAttributes", "setSessionAttributes"}, {"insertSessionParams", "setSessionParams"},
		{"insertInstanceCategorySyncId", "syncCategory"}, {"deleteInstanceSyncId", "getDeleteCount"}, {"insertSessionAgent", "getSessionAgentInfo"},
		{"_getTestsFromSession", "getSessionDetails"},
		{"getOrCreateSession", "createCampaignSession"}, {"getSessionInstanceId", "getInstance"}, {"updateSessionTestcaseResult", "setTestcaseResult"}};

	// command name -> the handler methods of that name
	private static final Map commands = new HashMap();

	// what the dispatcher binds (the call's session, request, response; a request parameter as String, int, boolean): a method taking anything else is no command
	private static final List BOUND_TYPES = java.util.Arrays.asList(HttpSession.class, HttpServletRequest.class, HttpServletResponse.class, String.class, int.class, boolean.class);
	// helpers of the handlers that take only such parameters and are no commands either
	private static final Set HELPERS = new HashSet(java.util.Arrays.asList("getLicenseId", "getLicenseSerial", "getTreeCache2"));

	// ============================================================
	// private void handleCors(HttpServletRequest request, HttpServletResponse response)
	// ============================================================
	private void handleCors(HttpServletRequest request, HttpServletResponse response)
	{
	    String origin = request.getHeader("Origin");
	    // The set holds a single entry, the origin this very request was addressed to, so only
	    // same-address pages get CORS headers.
	    Set allowedOrigins = getAllowedOrigins(request);
	    
	    // Handle preflight OPTIONS requests
	    if ("OPTIONS".equalsIgnoreCase(request.getMethod())) 
	    {
	        // A preflight carrying no Origin header, or a foreign one, falls to the 403 branch
	        // below.
	        if (origin != null && allowedOrigins.contains(origin)) 
	        {
	            response.addHeader("Access-Control-Allow-Origin", origin);
	            response.addHeader("Access-Control-Allow-Credentials", "true");
	            response.addHeader("Access-Control-Allow-Methods", "POST, GET, PUT, OPTIONS, DELETE, HEAD");
	            response.addHeader("Access-Control-Allow-Headers", "Origin, Accept, X-Requested-With, x-request-id, Content-Type, Authorization, X-CSRF-Token");
	 
	            // Add any headers that the client is requesting
	            String requestHeaders = request.getHeader("Access-Control-Request-Headers");
	            if (requestHeaders != null) 
	            {
	                // setHeader replaces the fixed Access-Control-Allow-Headers list added just
	                // above with whatever the browser asked for, so the preflight echoes the
	                // requested headers exactly.
	                response.setHeader("Access-Control-Allow-Headers", requestHeaders);
	            }

	            // Cache preflight response for 24 hours
	            response.addHeader("Access-Control-Max-Age", "86400");
	            
	            // Send OK status for preflight
	            response.setStatus(HttpServletResponse.SC_OK);
	            
    	    	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "~~~ CORS preflight request handled for origin: " + origin);
	        } 
	        else
	        {
    	    	CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{SERVER        }  ", "~~~ CORS preflight from unauthorized origin: " + origin);
    	    	// Don't add CORS headers - preflight will fail and block the actual request
    	    	// Return 403 Forbidden
    	    	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
	        }
	        
	        // service also returns on OPTIONS right after this call, so a preflight never reaches
	        // command dispatch or the session check.
	        return;
	    }
	    
		// For actual CORS requests (not preflight)
        if (origin != null && !origin.isEmpty()) 
        {
		    // A match means the Origin header equals the scheme, host and port rebuilt from the
		    // request and the forwarding headers.
		    if (allowedOrigins.contains(origin)) 
		    {
    	    	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "~~~ CORS request from allowed origin: " + origin);
	
		        response.addHeader("Access-Control-Allow-Origin", origin);
		        response.addHeader("Access-Control-Allow-Credentials", "true");
		        response.addHeader("Access-Control-Allow-Methods", "POST, GET, PUT, OPTIONS, DELETE, HEAD");
		        response.addHeader("Access-Control-Allow-Headers", "Origin, Accept, X-Requested-With, x-request-id, Content-Type, Authorization, X-CSRF-Token");
	            response.addHeader("Access-Control-Max-Age", "86400");
	        } 
		    else
		    {
    	    	// No headers are added here, but the request is still served: service goes on to
    	    	// dispatch the command, and only the browser decides whether the page may read the
    	    	// answer.
    	    	CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{SERVER        }  ", "~~~ CORS request from not explicitely authorized origin but can be treated normally if originating form the same browser: " + origin);

    	    	// Don't add CORS headers - browser will block the response
		    }
		} 
        else
        {
	    	// A request without an Origin header, or with an empty one, gets no CORS headers at
	    	// all.
	    	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "~~~ Same-origin request");
		}
	}

	// ============================================================
	// private Set getAllowedOrigins(HttpServletRequest request)
	// ============================================================
	private Set getAllowedOrigins(HttpServletRequest request)
	{
		 // only the origin the request was addressed to is allowed
		 Set allowedOrigins = new HashSet();
		 allowedOrigins.add(getRequestOrigin(request));
		 
		 return allowedOrigins;
	}

	// ============================================================
	// private String getRequestOrigin(HttpServletRequest request)
	// ============================================================
	private String getRequestOrigin(HttpServletRequest request) 
	{
		// Check if we're behind a reverse proxy
	    String proto = request.getHeader("X-Forwarded-Proto");
	    // Behind a reverse proxy the X-Forwarded-* headers describe the address the browser used;
	    // without them the servlet's own scheme, host and port are taken.
	    if (proto == null) 
	    {
	        proto = request.getScheme();
	    }
	    
	    String host = request.getHeader("X-Forwarded-Host");
	    if (host == null) 
	    {
	        host = request.getServerName();
	    }
	    
	    int port = -1;
	    String portHeader = request.getHeader("X-Forwarded-Port");
	    if (portHeader == null)
	    {
	        port = request.getServerPort();
	    }
	    else
	    {
	    	// A forwarded port that is not an integer is ignored and the servlet's own port used
	    	// instead.
	    	try
	    	{
	    		port = Integer.parseInt(portHeader);
	    	}
	    	catch(NumberFormatException e)
	    	{
	    		port = request.getServerPort();
	    	}
	    }

	    StringBuilder origin = new StringBuilder();
	    origin.append(proto).append("://").append(host);
	    
	    // Add port only if it's non-standard
	    boolean standardHttpPort = "http".equalsIgnoreCase(proto) && port == 80;
	    boolean standardHttpsPort = "https".equalsIgnoreCase(proto) && port == 443;
	    if (!standardHttpPort && !standardHttpsPort) 
	    {
	        origin.append(":").append(port);
	    }
	    
	    return origin.toString();
	}

	// ============================================================
	// private void writeResult(HttpServletResponse response, String json)
	// ============================================================
	private void writeResult(HttpServletResponse response, String json)
	{
		String result, message;

		// A handler returning null gets a 500 through sendError, which commits the response, so
		// service writes no body afterwards.
		if(json == null)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "no response from the method!");
			try
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "no response from the method!");
			}
			catch(IOException e)
			{
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		}

		// Defaults for a body that is not JSON or has no "result": such a body is answered with
		// 200.
		result = "success";
		message = "";

		JSONObject root;
		try
		{
			// A body that parses but lacks "result" or "message" keeps the corresponding default;
			// each missing field is only traced.
			root = new JSONObject(json);

			try
			{
				result = root.getString("result");
			}
			catch(JSONException je)
			{
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "no result in json");
			}
			try
			{
				message = root.getString("message");
			}
			catch(JSONException je)
			{
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "no message in json");
			}
		}
		catch(JSONException e1)
		{
			// not a JSON object: keep the default result and message
		}

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "result=" + result + "   message=" + message);

		// ------------------------------------------------------------
		 if (result.equalsIgnoreCase("success"))
		 {
			 CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "SUCCESS: 200");

			 response.setStatus(HttpServletResponse.SC_OK);
		 }
		else if(result.equalsIgnoreCase("change_password"))
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "CONTINUE: 100");

			// A successful login that requires a new password is reported with status 100 rather
			// than 200, so callers must look at the status to tell the two apart.
			response.setStatus(HttpServletResponse.SC_CONTINUE);
		}
		else if(result.equalsIgnoreCase("no-content"))
		{
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "NO-CONTENT: 204");

			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
		else if(result.equalsIgnoreCase("bad-request"))
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "BAD-REQUEST: 400");

			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		else if(result.equalsIgnoreCase("forbidden"))
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "FORBIDDEN: 403");

			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		else if(result.equalsIgnoreCase("failure"))
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "FAILURE: 404");

			// A handler's "failure" becomes 404, not a 4xx meaning bad input; the message field
			// carries the reason.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		else if(result.equalsIgnoreCase("crash"))
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "CRASH: 500");

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		else
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "UNDETERMINED: 500 / " + result);

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	// ============================================================
	// private boolean isSessionTimedOut2(HttpServletRequest request, HttpServletResponse response, boolean updateAccessTime)
	// ============================================================
	private boolean isSessionTimedOut2(HttpServletRequest request, HttpServletResponse response, boolean updateAccessTime)
	{
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "=======================================================");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "checking if the session is valid or not...");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "- timeout setting            = " + AppContext.applicationPropsAlt.getLogoutTimeout());

		// The setting is in seconds; example: 1800 becomes 1,800,000 ms, so a session idle for
		// more than 30 minutes is timed out.
		long timeout = AppContext.applicationPropsAlt.getLogoutTimeout() * 1000;

		// a timeout of 0 means no timeout
		if(timeout == 0)
			timeout = Long.MAX_VALUE;

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "- logout timeout (in millis) = " + timeout);

		// getSession(false) never creates a session, so a caller that never logged in is reported
		// as timed out instead of receiving an empty session.
		HttpSession session = request.getSession(false);
		if(session == null || !request.isRequestedSessionIdValid())
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "Session is null or invalidated (maybe because of a timeout)!");
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "Please ensure you're authenticated.");

			return true;
		}

		Long lastAccessTime = (Long) session.getAttribute("last_access_time");
		String userId = (String) session.getAttribute("user_id");
		CLocalization localization = (CLocalization) session.getAttribute("localization");

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "- lastAccessTime             = " + lastAccessTime);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "- currentTimeMillis          = " + System.currentTimeMillis());
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "- userId                     = " + userId);
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "- localization               = " + localization);

		// All three attributes must be present; a session lacking any of them counts as not
		// authenticated and is invalidated and dropped from sessionVector, so a later request on
		// the same id also fails.
		if(lastAccessTime == null || userId == null || localization == null)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] User not authenticated");
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] ==> invalidating session...");
			session.invalidate();
			synchronized(sessionVector)
			{
				sessionVector.remove(session);
			}
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] isSessionTimedOut() returning true (null attributes)...");
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "=======================================================");
			return true;
		}

		// Example: last access at 10:00:00 and a 1,800,000 ms timeout; a request at 10:30:01 is
		// 1,801,000 ms later, exceeds the limit and invalidates the session, while one at 10:29:59
		// passes.
		if(lastAccessTime != null && System.currentTimeMillis() - lastAccessTime.longValue() > timeout)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] last access time=" + CCalendarUtils.millisTimeToDateString(lastAccessTime.longValue()) + " ==> difference=" + CCalendarUtils.millisTimeToDurationString(System.currentTimeMillis() - lastAccessTime.longValue()) + ": TIMEOUT!");
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] ==> invalidating session...");
			session.invalidate();
			synchronized(sessionVector)
			{
				sessionVector.remove(session);
			}
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] isSessionTimedOut() returning true (timeout)...");
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "=======================================================");
			return true;
		}

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] last access time=" + CCalendarUtils.millisTimeToDateString(lastAccessTime.longValue()) + " ==> difference=" + CCalendarUtils.millisTimeToDurationString(System.currentTimeMillis() - lastAccessTime.longValue()) + ": OK");

		// Refreshing the access time on each accepted request makes the timeout count from the
		// latest request, not from login.
		if(updateAccessTime)
			session.setAttribute("last_access_time", System.currentTimeMillis());

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] isSessionTimedOut() returning false...");
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "{SERVER        }  ", "=======================================================");

		return false;
	}

	/**
	 * Extract Bearer token from Authorization header.
	 *
	 * @param request HTTP request
	 * @return the token, or null if not present
	 */
	private String getBearerToken(HttpServletRequest request)
	{
		String header = request.getHeader("Authorization");
		if(header != null && header.startsWith("Bearer "))
		{
			// 7 is the length of the "Bearer " prefix; the prefix check is case-sensitive, and a
			// header holding only spaces after it yields null.
			String token = header.substring(7).trim();
			return token.isEmpty() ? null : token;
		}
		return null;
	}

	/**
	 * Authenticate via Bearer token.
	 *
	 * @param request HTTP request
	 * @return true if authentication succeeded, false otherwise
	 */
	private boolean authenticateBearerToken(HttpServletRequest request)
	{
		String token = getBearerToken(request);
		if(token == null)
			return false;

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "No valid session \u2014 trying Bearer token authentication...");

		// The token check itself is done by the handler; it answers with a JSON string whose
		// "result" decides the outcome here.
		String result = AuthSessionUtils.authenticateBearerToken(request, token);

		try
		{
			JSONObject json = new JSONObject(result);
			// optString falls back to "failure", so a reply without a result field denies access.
			String status = json.optString("result", "failure");
			if(status.equalsIgnoreCase("success"))
			{
				// refresh the last access time of the current session, if any
				HttpSession session = request.getSession(false);
				// Stamping the access time lets an existing session pass isSessionTimedOut2 on
				// later requests until it is idle again; no session is created here.
				if(session != null)
					session.setAttribute("last_access_time", System.currentTimeMillis());

				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "Bearer token authentication succeeded");
				return true;
			}
		}
		catch(JSONException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "Bearer token auth JSON parse error: " + e.getMessage());
		}

		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "Bearer token authentication failed: " + result);
		return false;
	}

	// ============================================================
	// private String getCommand(HttpServletRequest request)
	// ============================================================
	private String getCommand(HttpServletRequest request)
	{
		// The "command" request parameter wins; only when it is missing or blank is the path after
		// the servlet mapping used.
		String command = request.getParameter("command");

		if(command == null || command.trim().length() == 0)
		{
			String path = request.getPathInfo();
			if(path != null && path.length() > 1)
			{
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "no command parameter found, switching to path-based command...");

				// Example: a path info of "/getSessionName" gives the command "getSessionName"; a
				// path of just "/" is too short and leaves the command unset.
				command = path.substring(1);
			}
		}

		// An empty command matches no handler method name, so dispatch answers with its
		// unknown-command error.
		if(command == null)
			command = "";

		return command;
	}

	// ============================================================
	// public void init()
	// ============================================================
	@Override
	public void init() throws ServletException
	{
		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "INIT");

		// the settings folder: system property zenrano.conf, else the context parameter of that name, else ./conf
		String confDir = System.getProperty("zenrano.conf", getServletContext().getInitParameter("zenrano.conf"));
		if(confDir == null)
			confDir = "conf";
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "settings folder: " + new File(confDir).getAbsolutePath());

		// The plain and Alt fields are set to the same object, so code reading either sees the
		// same settings.
		AppContext.applicationProps = AppContext.applicationPropsAlt = new CApplicationConfProperties(new File(confDir, "xstudio.conf").getPath());
		AppContext.requirementProps = AppContext.requirementPropsAlt = new CRequirementConfProperties(new File(confDir, "requirement.conf").getPath());
		AppContext.bugTrackingProps = AppContext.bugTrackingPropsAlt = new CBugTrackingConfProperties(new File(confDir, "bugtracking.conf").getPath());
		AppContext.ssoProps = AppContext.ssoPropsAlt = new CSsoConfProperties(new File(confDir, "sso.conf").getPath());
		AppContext.pluginProps = new CPluginConfProperties(new File(confDir, "plugin.conf").getPath());
		// Only the application settings are checked; the other four files are loaded but not
		// validated here, and a failure here stops the servlet from starting.
		if(!AppContext.applicationPropsAlt.isValid())
			throw new ServletException("missing or incomplete settings file " + new File(confDir, "xstudio.conf").getAbsolutePath());

		// the servlet container path: the web application's folder (the launchers' configuration templates, xstudio/launchers)
		AppContext.prefix = getServletContext().getRealPath("/");

		// attachments, database type (1=MySql, 2=Oracle, 3=SQLServer, 4=MariaDB) and mail, as the agent reads them
		if(AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Database"))
			AppContext.attachmentStorage = 1;
		else if(AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Samba file system (SMB)"))
		{
			AppContext.attachmentStorage = 2;
			AppContext.smbFactory = new CSmbFactory(AppContext.applicationPropsAlt.getAttachmentsFileSystemPath(), AppContext.applicationPropsAlt.getAttachmentsFileSystemUsername(), AppContext.applicationPropsAlt.getAttachmentsFileSystemPassword());
		}
		else if(AppContext.applicationPropsAlt.getAttachmentsStorageType().equals("Local file system"))
			AppContext.localFileFactory = new CLocalFileFactory(AppContext.applicationPropsAlt.getAttachmentsFileSystemPath());
		// uploaded files waiting for their import (importFile), whatever the attachments' storage: the server's temporary folder
		AppContext.localFileFactoryAlt = new CLocalFileFactory(tempFolder);

		// Any database type string other than the three recognised ones keeps the value 1.
		AppContext.databaseType = 1;
		if(AppContext.applicationPropsAlt.getDatabaseType().equals("Oracle"))
			AppContext.databaseType = 2;
		else if(AppContext.applicationPropsAlt.getDatabaseType().equals("SQLServer"))
			AppContext.databaseType = 3;
		else if(AppContext.applicationPropsAlt.getDatabaseType().equals("MariaDB"))
			AppContext.databaseType = 4;

		CApplicationConfProperties at = AppContext.applicationPropsAlt;
		// The last argument turns on the mail factory's debugging when the log level is 4 or
		// higher.
		AppContext.mailFactory = new CMailFactory(null, at.getSmtpHost(), at.getSmtpPort(), at.getSmtpFrom(), at.getSmtpUsername(), at.getSmtpPassword(),
			at.getSmtpSecureConnection().equals("SSL"), at.getSmtpSecureConnection().equals("TLS"), at.getSmtpTlsVersion(), AppContext.logLevel >= 4);
		// the link in the mails, as the agent derives it; the address that bug-update mails copy: the server's own
		AppContext.webBaseUrl = at.getRestApiBaseUrl().replaceFirst("/api(?=/|$)", "/xstudio.web");
		AppContext.textBu = at.getSmtpFrom();

		// what startSessions and startSchedules write (the session's status flag, schedule_enabled): on
		AppContext.startParameter = "1";

		// the period of the defect history that getDefectFolderStats* show: all of it
		AppContext.startCalendar = CCalendarUtils.getTimezonedInstance();
		// Start at millisecond 0 of the epoch and end on 1 January 9999, so the defect history
		// statistics cover every stored date.
		AppContext.startCalendar.setTimeInMillis(0);
		AppContext.endCalendar = CCalendarUtils.getTimezonedInstance();
		AppContext.endCalendar.set(9999, Calendar.JANUARY, 1);

		AppContext.localization = new CLocalization("XSTUDIO", "en", "US");

		// connection pool, database (created from the creation script when it has no table), engines
		AppContext.connectionFactory = new CConnectionFactory(AppContext.applicationPropsAlt);
		// Must run after the connection factory exists and before any engine query below, since
		// the queries assume the tables exist.
		createDatabaseIfEmpty();
		// The engines are registered before the first ServiceLocator.getSelectEngine call below,
		// which relies on this registration.
		ServiceLocator.register(new SelectEngine(), new AttachmentManager(), new ThreadUtils(), new SqlDeleteQueries(),
			new CampaignSessionTransactions(), new SpecificationTreeBuilder(), new TuService());

		// countries (ISO code <-> English name), positions (the titles users have and the self-registration ones; a position's id is its name), users
		AppContext.countryIdNameHashtable = new java.util.Hashtable();
		AppContext.countryNameIdHashtable = new java.util.Hashtable();
		// Both directions are filled from the JVM's ISO country list with English display names;
		// two codes with the same English name would leave only the later code in the name-to-code
		// table.
		String[] countries = java.util.Locale.getISOCountries();
		for(int i = 0; i < countries.length; i++)
		{
			String countryName = new java.util.Locale("", countries[i]).getDisplayCountry(java.util.Locale.ENGLISH);
			AppContext.countryIdNameHashtable.put(countries[i], countryName);
			AppContext.countryNameIdHashtable.put(countryName, countries[i]);
		}
		// A position's id is its own name, so the table maps each name to itself;
		// self-registration positions already held by users simply overwrite the same key.
		Vector positions = ServiceLocator.getSelectEngine().queryVector((short) 10, "SELECT DISTINCT title_id FROM table_user WHERE title_id IS NOT NULL");
		for(int i = 0; i < AppContext.ssoPropsAlt.nbConnectors; i++)
			positions.add(AppContext.ssoPropsAlt.getSelfRegistrationPosition(i));
		AppContext.titleNameIdHashtable = new java.util.Hashtable();
		for(int i = 0; i < positions.size(); i++)
			AppContext.titleNameIdHashtable.put(positions.get(i), positions.get(i));
		AppContext.userIdUserNameHashtable = ServiceLocator.getSelectEngine().getUserIdUserNameHashtable();
		AppContext.userIdCountryIdHashtable = acme.ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().getUserCountriesXml());
		AppContext.userIdWeekendDaysHashtable = acme.ConnectionRecovery.parseXmlIdToDelimitedIntegers(ServiceLocator.getSelectEngine().getUserWeekendDaysXml());
		AppContext.tagNames = acme.ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().getAllTimetagsXml());
		// a defect's custom choices 1 and 2 (form items 8 and 9) by name: platforms and operating systems -> Integer id
		AppContext.customChoice1Ids = nameIdHashtable("SELECT platform_name, platform_id FROM table_platform WHERE platform_name IS NOT NULL");
		AppContext.customChoice2Ids = nameIdHashtable("SELECT os_name, os_id FROM table_os WHERE os_name IS NOT NULL");
		// the trees' recycle bins: the folders the creation script seeds under the roots with the recycle-bin marker, by root
		java.util.Hashtable recycleBins = nameIdHashtable("SELECT folder_id_2, folder_id FROM table_folder WHERE folder_name = '5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25'");
		AppContext.intSettingB = (Integer) recycleBins.getOrDefault("2", 0);
		AppContext.intSettingC = (Integer) recycleBins.getOrDefault("3", 0);
		AppContext.intSettingD = (Integer) recycleBins.getOrDefault("4", 0);
		AppContext.intSettingE = (Integer) recycleBins.getOrDefault("5", 0);
		AppContext.intSettingF = (Integer) recycleBins.getOrDefault("6", 0);
		AppContext.intSettingG = (Integer) recycleBins.getOrDefault("7", 0);
		AppContext.agentRecycleBinFolderId = (Integer) recycleBins.getOrDefault("8", 0);
		AppContext.intSettingL = (Integer) recycleBins.getOrDefault("11", 0);
		AppContext.sqlReportRecycleBinFolderId = (Integer) recycleBins.getOrDefault("12", 0);
		AppContext.assetRecycleBinFolderId = (Integer) recycleBins.getOrDefault("13", 0);
		ServiceLocator.getSelectEngine().reloadRequirementTypes();

		DatabaseSetup.initRequirementDatabases();
		DatabaseSetup.initBugTrackingDatabases(getServletContext());

		// sets the licence tables (enabledPlugins, invalidPlugins) before the first login
		AuthSessionUtils.validateLicenses((int) ServiceLocator.getSelectEngine().getNe(), new Vector(), new Vector(), true);

		// Runs after the database and settings are ready; failures there are only traced, so the
		// server starts without a trigger.
		loadTrigger(confDir);

		// handler methods by command name
		for(int i = 0; i < HANDLER_CLASSES.length; i++)
		{
			try
			{
				Method[] methods = Class.forName(HANDLER_CLASSES[i]).getMethods();
				for(int j = 0; j < methods.length; j++)
				{
					if(Modifier.isStatic(methods[j].getModifiers()) && methods[j].getReturnType() == String.class)
					{
						if(commands.get(methods[j].getName()) == null)
							commands.put(methods[j].getName(), new ArrayList());
						((List) commands.get(methods[j].getName())).add(methods[j]);
					}
				}
			}
			catch(Throwable e)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "handler class " + HANDLER_CLASSES[i] + " not available: " + e);
			}
		}

		// background threads
		freeConnectionsThread = new FreeConnectionsThread();
		freeConnectionsThread.start();

		dailyProcessThread = new DailyProcessThread();
		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		// Appending ":0:0" guarantees at least two fields. Examples: "02:30" gives hour 2, minute
		// 30; "2" gives "2:0:0", hour 2, minute 0; an empty setting gives ":0:0", whose blank hour
		// becomes 0.
		String[] time = (AppContext.applicationPropsAlt.getDailyProcessScheduleTime() + ":0:0").split(":");
		calendar.set(Calendar.HOUR_OF_DAY, time[0].trim().length() == 0 ? 0 : Integer.parseInt(time[0].trim()));
		calendar.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
		calendar.set(Calendar.SECOND, 0);
		// A time already past today is moved 24 hours ahead, so the first run is always in the
		// future.
		if(calendar.before(CCalendarUtils.getTimezonedInstance()))
			calendar.add(Calendar.HOUR, 24);
		dailyProcessThread.calendar = calendar;
		dailyProcessThread.start();

		// Both flags are set only after the command table and threads are ready; an exception
		// earlier in init leaves them false.
		serverRunning = true;
		initialized = true;
		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "server started");
	}

	// ============================================================
	// private static Hashtable nameIdHashtable(String sql)
	// ============================================================
	private static java.util.Hashtable nameIdHashtable(String sql)
	{
		// the rows' first column (a name) -> their second (an id) as an Integer
		java.util.Hashtable ids = new java.util.Hashtable();
		// The second column must hold an integer text, otherwise Integer.valueOf throws and init
		// fails; duplicate names keep the id of the last row.
		Vector rows = ServiceLocator.getSelectEngine().queryVector((short) 11, sql);
		for(int i = 0; i < rows.size(); i++)
			ids.put(((Vector) rows.get(i)).get(0), Integer.valueOf((String) ((Vector) rows.get(i)).get(1)));
		return ids;
	}

	// ============================================================
	// private void createDatabaseIfEmpty()
	// ============================================================
	private void createDatabaseIfEmpty() throws ServletException
	{
		Connection connection = null;
		try
		{
			connection = AppContext.connectionFactory.getConnection();
			// The user table serves as the marker: if it exists in the connection's catalog, the
			// database is taken as created and nothing is run.
			ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "table_user", null);
			boolean exists = tables.next();
			tables.close();
			if(exists)
				return;

			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "{SERVER        }  ", "empty database: creating it from the creation script...");
			InputStream in = CServer.class.getResourceAsStream("/database/create_mariadb.sql");
			String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			Statement statement = connection.createStatement();
			// Whole-line "--" comments are removed first, then the script is split on semicolons
			// that end a line; example: "CREATE A (...);\nINSERT ...;" gives two statements, while
			// a semicolon followed by more text on the same line does not split.
			String[] statements = script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)");
			for(int i = 0; i < statements.length; i++)
			{
				if(statements[i].trim().length() > 0)
					statement.execute(statements[i]);
			}
			statement.close();
		}
		catch(Exception e)
		{
			// Any failure, including a missing script resource, aborts init with a
			// ServletException, so the servlet does not start on a half-built database.
			throw new ServletException("cannot create the database: " + e, e);
		}
		finally
		{
			// The connection is handed back in every case, including after an early return when
			// the table already exists.
			AppContext.connectionFactory.freeConnection(connection);
		}
	}

	// ============================================================
	// private void loadTrigger(String confDir)
	// ============================================================
	private void loadTrigger(String confDir)
	{
		// the trigger jar named in the settings (absolute, or relative to the settings folder); its manifest names the trigger class
		String name = AppContext.applicationPropsAlt.getTriggerImplementation();
		if(name == null || name.trim().length() == 0)
			return;

		// A relative jar name is resolved against the settings folder, not against the working
		// directory.
		File jar = new File(name.trim());
		if(!jar.isAbsolute())
			jar = new File(confDir, name.trim());
		try
		{
			JarFile jarFile = new JarFile(jar);
			// The class to load is read from the jar manifest's Main-Class attribute.
			String className = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
			jarFile.close();

			// The server's own class loader is the parent, so the trigger shares the CTrigger and
			// CDatabaseConnectionProperties types with this code and the cast below succeeds.
			URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, CServer.class.getClassLoader());
			CTrigger trigger = (CTrigger) loader.loadClass(className).getConstructor(CDatabaseConnectionProperties.class).newInstance(new CDatabaseConnectionProperties());
			// A result other than 1 is only traced; the trigger is still stored and used.
			if(trigger.initialize().getResult() != 1)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "trigger.initialize() returned a failure!");

			AppContext.trigger = trigger;
			AppContext.triggerName = AppContext.baseName = jar.getName();
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "trigger loaded: " + className + " from " + jar);
		}
		catch(Exception e)
		{
			// A missing jar, a manifest without Main-Class or a class of the wrong type all end
			// here, leaving AppContext.trigger unset.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "cannot load the trigger " + jar + ": " + e);
		}
	}

	// ============================================================
	// protected void service(HttpServletRequest request, HttpServletResponse response)
	// ============================================================
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// CORS handling comes first for every method; it has already set the preflight's status,
		// so OPTIONS returns without dispatch.
		handleCors(request, response);
		if("OPTIONS".equalsIgnoreCase(request.getMethod()))
			return;

		String command = getCommand(request);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "command: " + command);

		String json;
		// Login commands run without any session check; after a non-failure answer, the session
		// the handler created gets its first access time and joins sessionVector, which
		// isSessionTimedOut2 and destroy both rely on.
		if(LOGIN_COMMANDS.contains(command))
		{
			json = dispatch(command, request, response);

			HttpSession session = request.getSession(false);
			if(session != null && !ApiResponses.isFailure(json))
			{
				session.setAttribute("last_access_time", System.currentTimeMillis());
				synchronized(sessionVector)
				{
					if(!sessionVector.contains(session))
						sessionVector.add(session);
				}
			}
		}
		else
		{
			// The session check also refreshes the access time; the Bearer token is only tried
			// when the session is missing or expired, and a 401 is sent when both fail.
			if(isSessionTimedOut2(request, response, true) && !authenticateBearerToken(request))
			{
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			json = dispatch(command, request, response);
		}

		// a handler that wrote the response itself or keeps it open (push) answers nothing more
		if(response.isCommitted() || request.isAsyncStarted())
			return;

		// The status is set before the body is written, since it cannot change once output is
		// committed.
		writeResult(response, json);
		if(json != null)
		{
			response.setContentType("application/json; charset=utf-8");
			response.getWriter().write(json);
		}
	}

	// ============================================================
	// private String dispatch(String command, HttpServletRequest request, HttpServletResponse response)
	// ============================================================
	private String dispatch(String command, HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = command;
		// The loop does not stop at the first match, so if a command appears in several pairs the
		// last pair's method name is used.
		for(int i = 0; i < COMMAND_NAMES.length; i++)
		{
			if(COMMAND_NAMES[i][0].equals(command))
				methodName = COMMAND_NAMES[i][1];
		}

		List candidates = (List) commands.get(methodName);
		// Helper methods share the handlers' signature shape but are refused even though they are
		// in the command table.
		if(candidates == null || HELPERS.contains(methodName))
			return ApiResponses.error("Unknown command: " + command);

		// among methods of the same name: the one whose request parameters (all but session, request, response) all come with the request, with the most of them
		Method method = null;
		int best = -1;
		for(int i = 0; i < candidates.size(); i++)
		{
			Method candidate = (Method) candidates.get(i);
			// A method with any parameter outside the bindable types cannot be called from a
			// request and is skipped.
			if(!BOUND_TYPES.containsAll(java.util.Arrays.asList(candidate.getParameterTypes())))
				continue;
			int given = 0;
			boolean complete = true;
			Parameter[] parameters = candidate.getParameters();
			for(int j = 0; j < parameters.length; j++)
			{
				Class type = parameters[j].getType();
				if(type != HttpSession.class && type != HttpServletRequest.class && type != HttpServletResponse.class)
				{
					// Parameter names come from reflection; they match request parameters only
					// when the handler classes were compiled keeping parameter names, otherwise
					// they read arg0, arg1 and so on.
					if(request.getParameter(parameters[j].getName()) != null)
						given++;
					else
						complete = false;
				}
			}
			// Example: with id and n in the request, a method taking (session, String id, int n)
			// scores 1002 and one taking (String id) scores 1001, so the first wins; if no method
			// is complete the one with most given parameters wins, and ties keep the earlier one
			// because the test is strictly greater.
			int score = (complete ? 1000 : 0) + given;
			if(score > best)
			{
				best = score;
				method = candidate;
			}
		}
		if(method == null)
			return ApiResponses.error("Unknown command: " + command);

		Parameter[] parameters = method.getParameters();
		Object[] args = new Object[parameters.length];
		for(int i = 0; i < parameters.length; i++)
		{
			Class type = parameters[i].getType();
			String value = request.getParameter(parameters[i].getName());
			if(type == HttpSession.class)
				args[i] = request.getSession(false);
			else if(type == HttpServletRequest.class)
				args[i] = request;
			else if(type == HttpServletResponse.class)
				args[i] = response;
			else if(type == int.class)
				args[i] = value == null || !value.matches("-?[0-9]+") ? 0 : Integer.parseInt(value);
			else if(type == boolean.class)
				args[i] = Boolean.parseBoolean(value);
			else
				args[i] = value;
		}

		try
		{
			// The handlers are static, so the target object is null.
			return (String) method.invoke(null, args);
		}
		catch(InvocationTargetException e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "command " + command + " crashed: " + e.getCause());
			e.getCause().printStackTrace();
			return "{\"result\":\"crash\",\"message\":" + JSONObject.quote(String.valueOf(e.getCause())) + "}";
		}
		catch(Exception e)
		{
			return ApiResponses.invalidRequest("command " + command + ": " + e);
		}
	}

	// ============================================================
	// public void destroy()
	// ============================================================
	@Override
	public void destroy()
	{
		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "DESTROY");

		// Stop background threads
		// -----------------------------------------------------------
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "stopping threadFreeConnections...");

		// The threads are stopped and awaited before sessions and drivers go away, so neither runs
		// against torn-down state.
		freeConnectionsThread.stop();
		freeConnectionsThread.waitUntilFinished();

		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "stopping dailyProcess...");

		dailyProcessThread.stop();
		dailyProcessThread.waitForFinish();

		// A one-second pause after the threads have finished, before sessions are invalidated.
		CUtils.sleep(1000);

		// Invalidate all sessions
		// -----------------------------------------------------------
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "invalidating " + sessionVector.size() + " sessions...");
		// Locking the vector keeps a concurrent login or timeout from changing it during the
		// iteration.
		synchronized(sessionVector)
		{
			Iterator sessionIterator = sessionVector.iterator();
			while(sessionIterator.hasNext())
			{
				HttpSession session = (HttpSession) sessionIterator.next();
				if(session != null)
				{
					try
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- invalidating " + session.getId() + "...");
						session.invalidate();
					}
					catch(IllegalStateException e)
					{
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- session already invalidated");
					}
				}
				else
				{
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "- null session, no need to invalidate");
				}
			}
		}

		// Deregister all drivers
		// -----------------------------------------------------------
		Enumeration drivers = DriverManager.getDrivers();
		while(drivers.hasMoreElements())
		{
			Driver driver = (Driver) drivers.nextElement();
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "deregistering driver " + driver);
			try
			{
				DriverManager.deregisterDriver(driver);
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}

		// Shutdown Push Context
		// -----------------------------------------------------------
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "clearing the push context map...");

		// Replacing the maps rather than clearing them leaves any reference still held elsewhere
		// on the old contents.
		orderedCache = new LinkedHashMap();

		// Shutdown Session vector
		// -----------------------------------------------------------
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "clearing the session vector...");

		sessionVector = new Vector();

		super.destroy();
	}
}
