/*
 * Serves the user, team, profile, password, photo, absence-type and access-rights requests of the
 * API as static methods that each return a JSON string. Most handlers follow one order: check
 * their parameters through ApiResponses, check a numbered right against the session, read or write
 * through the engines that ServiceLocator hands out, record an audit entry with insertChange, and
 * format the reply. State is shared through the HTTP session ("user_id", "localization",
 * "team_ids", "filtered_team_ids") and through static tables in AppContext and CServer, which the
 * create and update paths reload after they write. getUserTreeCached can serve the user tree from
 * a per-session cache, and isCacheStale decides whether that cache is still current by comparing
 * its time with recorded change times.
 */
package com.zenrano.xapiserver;

import acme.PresetValues;
import acme.ExportScope;
import acme.ReportExportable;
import acme.AppContext;
import acme.ServiceLocator;
import acme.ConnectionRecovery;
import acme.ShortSamples;
import acme.PasswordHash;
import acme.RightsProfile;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CLocalizationUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is a static method, so the class keeps no state of its own; it reads and writes
 * only the session, the request or response objects it is given, and the static tables in
 * AppContext and CServer.
 */
public class GherkinConverter implements
				PresetValues,
				ReportExportable,
				ShortSamples,
				IConstants,
				IConstantsStyle,
				IConstantsThread
{

	// *** tree caching method ***

	public static String getUserTreeCached(HttpSession session, String serverSideCache, String localCacheDate)
	{
		// The start time is used only by the timing traces. The method has three ways out: the
		// stored tree in "true" mode, an info reply or the stored tree in "smart" mode, and a
		// freshly built tree for every other case.
		long start = CCalendarUtils.getCurrentTimeMillis();

		// checkRight returns null when the session holds the right and a ready error reply
		// otherwise; that reply is returned unchanged, the same convention every handler below
		// follows for its parameter and rights checks.
		String initCheckStr = ApiResponses.checkRight(session, 200);
		if(initCheckStr != null) return initCheckStr;

		// localCacheTime stays 0 when the client sends no date or a value that Long.parseLong
		// rejects, and smart mode then treats the client as having no cache at all.
		long localCacheTime = 0;
		if(localCacheDate != null)
		{
			try
			{
				localCacheTime = Long.parseLong(localCacheDate);
			}
			catch(Exception e)
			{
			}
		}

		String tree = null;

		// In "true" mode the stored tree is returned without any staleness check; when nothing is
		// stored yet, control falls through to the full build at the end.
		if(serverSideCache != null && serverSideCache.equalsIgnoreCase("true"))
		{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"Fetching the user tree from the server cache...");

			// getTreeCache2, getTreeCacheTime2, updateTreeCacheTimeInMillis2 and insertTreeCache2
			// are all called with the same "1" key, so they read and write one cache entry per
			// session.
			tree = AuthSessionUtils.getTreeCache2(session, null, "1");
			if(tree != null)
			{
				long end = CCalendarUtils.getCurrentTimeMillis();

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
					"-------------------------------------------");
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
					"TIME TO RETURN STRAIGHT USER CACHE: "
					+ CCalendarUtils.millisTimeToDurationString(end - start));
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
					"-------------------------------------------");

				return tree;
			}
		}
		else if(serverSideCache != null && serverSideCache.equalsIgnoreCase("smart"))
		{
			// Smart mode first checks the client's own copy and, failing that, the server's copy,
			// using the same staleness test for both.
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"Fetching the user tree from the smart cache...");

			// Only a positive client time counts as a client cache. Example: the client sends 5000
			// and nothing has changed after that time, so the reply is an info message telling the
			// client to reuse its copy and no tree is sent.
			if(localCacheTime > 0)
			{
				CTraceUtils.trace((short)2, AppContext.logLevel, true, "[thread utils  ]  ",
					"The client has a cache dated from "
					+ CCalendarUtils.millisTimeToDateString(localCacheTime));

				if(!isCacheStale(session, localCacheTime))
					return ApiResponses.info("Please use cache client side (no changes have been detected since the cache date you provided");
			}
			else
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
					"The client has no cache -> elligible to cache server-side");

			// Only a positive stored time is treated as an existing server entry; the trace lines
			// that follow print it next to the current UTC time for comparison.
			long cacheTime = AuthSessionUtils.getTreeCacheTime2(session, null, "1");

			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"- now (UTC)        = " + CCalendarUtils.getCurrentTimeUTC());
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"- cache time (UTC) = " + CCalendarUtils.millisTimeUTCToDateString(cacheTime));

			// The short-circuit keeps isCacheStale from running when there is no stored time, so a
			// missing entry goes straight to the rebuild.
			if(cacheTime > 0 && !isCacheStale(session, cacheTime))
			{
				tree = AuthSessionUtils.getTreeCache2(session, null, "1");
				if(tree != null)
				{
					long end = CCalendarUtils.getCurrentTimeMillis();

					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
						"-------------------------------------------");
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
						"TIME TO RETURN SMART USER CACHE: "
						+ CCalendarUtils.millisTimeToDurationString(end - start));
					CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
						"-------------------------------------------");

					// After a successful staleness check the stored time is moved to now, so the
					// next smart call only looks for changes made after this one; a failed update
					// is only logged and the cached tree is still returned.
					long newCacheTime = CCalendarUtils.getCurrentTimeMillisUTC();
					if(AuthSessionUtils.updateTreeCacheTimeInMillis2(session, "1", newCacheTime))
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
							"Updated the cache time to "
							+ CCalendarUtils.millisTimeToCalendar(newCacheTime));
					else
						CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ",
							"Couldn't update the cache time!");

					return tree;
				}
			}
		}

		// Reached for a null or unknown mode, for an empty cache and for a stale one; the fresh
		// tree is stored with the current UTC time so later smart calls have a time to compare
		// against.
		tree = ServiceLocator.getSpecificationTreeBuilder().buildUserTree(session);
		AuthSessionUtils.insertTreeCache2(session, "1", CCalendarUtils.getCurrentTimeMillisUTC(), tree);

		long end = CCalendarUtils.getCurrentTimeMillis();

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
			"-------------------------------------------");
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
			"TIME TO RETURN FRESH USER TREE: "
			+ CCalendarUtils.millisTimeToDurationString(end - start));
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
			"-------------------------------------------");

		return tree;
	}

	/**
	 * Returns true when anything the cached tree depends on changed after localCacheTime, testing
	 * in order the user and user-group nodes, the tree structure time and the access-rights time
	 * of the current team; each later test runs only if the earlier ones found nothing. Example:
	 * with no node changes, a structure time of 6000 and a cache time of 5000, the answer is true
	 * and the rights test is skipped.
	 */
	private static boolean isCacheStale(HttpSession session, long localCacheTime)
	{
		boolean changeOccurred = false;

		// check if any change occurred to the objects that were cached...
		Vector v = new Vector();

		// node types: user, user group
		v.add("12");
		// countChangesSince receives the time as a date string and returns its count as text, so
		// only the exact string "0" means that no node of these two types changed.
		v.add("33");

		String result = ServiceLocator.getSelectEngine().countChangesSince(v,
			CCalendarUtils.millisTimeToDateString(localCacheTime));

		// no change occurred to the leaves...
		if(result.equals("0"))
		{
			// check if any change occurred to the tree structure
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				">>> no change detected on leaves");

			// A missing entry in CServer.treeStructureLastChanges, or a value that is not a Long,
			// is caught and leaves 0, which is read as "the structure never changed".
			long treeStructureChangeDate = 0;
			try
			{
				treeStructureChangeDate = ((Long)CServer.treeStructureLastChanges.get((short)1)).longValue();
			}
			catch(Exception e)
			{
			}

			// The comparison is strict: a cache taken at exactly the recorded change time is still
			// treated as current.
			if(localCacheTime < treeStructureChangeDate)
			{
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
					">>> change(s) detected on tree structure");
				changeOccurred = true;
			}
			else
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
					">>> no change detected on tree structure");
		}
		else
		{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				">>> change(s) detected on leaves");
			changeOccurred = true;
		}

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
			">>> Changes occurred since the cache was captured: " + changeOccurred);

		// if no change occurred to leaves nor tree structure
		// then check if any change occurred to access rights...
		if(!changeOccurred)
		{
			// the filtered team selection, if any, is used before the user's teams
			Vector currentTeamsId = (Vector)session.getAttribute("filtered_team_ids");
			// The session must hold a non-empty Vector of Integer under one of the two keys; a
			// filter set by setFilteredTeamIds replaces the user's own teams for this test.
			if(currentTeamsId == null || currentTeamsId.isEmpty())
				currentTeamsId = (Vector)session.getAttribute("team_ids");

			// Only the first team of the list is checked, so a rights change on any other team of
			// the user does not make the cache stale here.
			int currentTeamId = ((Integer)currentTeamsId.get(0)).intValue();
			long accessChangeDateNumber = 0;
			try
			{
				// The lookup is keyed by the int team id; a missing entry or a wrong type is
				// caught and leaves 0.
				accessChangeDateNumber = ((Long)CServer.lastAccessRightsChanges.get(currentTeamId)).longValue();
			}
			catch(Exception e)
			{
			}

			// A time of 0 means no rights change has been recorded, so it can never make the cache
			// stale. Example: team time 7000 against a cache time of 6500 marks the cache stale.
			if(accessChangeDateNumber > 0 && localCacheTime < accessChangeDateNumber)
			{
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
					">>> change(s) detected on access rights");
				changeOccurred = true;
			}
			else
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
					">>> no change detected on access rights");
		}

		if(changeOccurred)
		{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				"-----------------------------------------------------------------------------");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				"Changes occurred since the cache was captured");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				"-----------------------------------------------------------------------------");
		}
		else
		{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				"-----------------------------------------------------------------------------");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				"No change detected");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ",
				"-----------------------------------------------------------------------------");
		}

		// The result only drives the caller's choice between the cached tree and a rebuild; this
		// method changes no cache itself.
		return changeOccurred;
	}

	// *** panel_crt_user ***
	public static String getUserFilterJson(HttpSession session)
	{
		// The session is not used; the filter description comes from the select engine as XML and
		// is converted to JSON.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUserFilterXml());
	}

	public static String getUserSummaryJson(HttpSession session)
	{
		// Like getUserFilterJson, the session is ignored and the summary is converted from XML.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUserSummaryXml());
	}

	/**
	 * Searches the configured LDAP directory page by page and lists every entry that has a name
	 * attribute and whose name is not yet among the known users, as XML object elements converted
	 * to JSON. The shape of that JSON is what importLdapUsers reads back.
	 */
	public static String listLdapUsers(HttpSession session)
	{
		// Activate paged results
		int pageSize = 50; // 50 users per page

		// The list is built even when the search fails: the closing tag is added after the context
		// is closed, so a directory error yields the entries found so far, or an empty list,
		// rather than an error reply.
		StringBuffer b = new StringBuffer();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");

		LdapContext ctx = null;

		try
		{
			// Create the initial context
			Hashtable env = new Hashtable();
			// The standard JNDI LDAP provider is used, with the connection address, bind name and
			// password all read from the application properties.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, AppContext.applicationPropsAlt.getLdapConnectionUrl());
			env.put(Context.SECURITY_PRINCIPAL, AppContext.applicationPropsAlt.getLdapConnectionUsername());
			env.put(Context.SECURITY_CREDENTIALS, AppContext.applicationPropsAlt.getLdapConnectionPassword());

			// The referral setting decides whether the directory's referrals to other servers are
			// followed or ignored during the search.
			if(AppContext.applicationPropsAlt.isLdapFollowReferral())
				env.put(Context.REFERRAL, "follow");
			else
				env.put(Context.REFERRAL, "ignore");

			// The context is opened with the environment above; paging is then switched on with a
			// first request of 50 entries that is not marked critical, so a server without paging
			// support still answers.
			ctx = new InitialLdapContext(env, null);

			// Activate paged results
			ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, false) });

			try
			{
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"searching users from LDAP dictionnary " + AppContext.applicationPropsAlt.getLdapConnectionUrl() + "...");

				// Create the search controls
				SearchControls searchCtls = new SearchControls();
				// Subtree scope searches every level below the configured root, not just its
				// direct children.
				searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

				// Search for objects using the filter
				NamingEnumeration answer = null;

				// A null cookie marks the first page; the server's cookie from each response is
				// sent back to fetch the next page.
				byte[] cookie = null;

				// Each pass repeats the same search with the latest cookie and stops when the
				// response leaves the cookie null. Example: 120 matching entries at 50 per page
				// take three passes, the last returning 20 entries and a null cookie.
				do
				{
					/* perform the search */
					answer = ctx.search(AppContext.applicationPropsAlt.getLdapRoot(),
						AppContext.applicationPropsAlt.getLdapUserFilter(),
						searchCtls);

					while(answer.hasMore())
					{
						// Entries lacking the configured name attribute are skipped silently; the
						// first value of that attribute is taken as the user name.
						SearchResult sr = (SearchResult)answer.next();
						Attribute a = sr.getAttributes().get(AppContext.applicationPropsAlt.getLdapNameAttribute());
						if(a != null)
						{
							// The skip test below uses containsValue on
							// AppContext.userIdUserNameHashtable, which createUser and
							// importLdapUsers reload after each insert, so users already imported
							// stop appearing in this list.
							String userName = (String)a.get();

							// users already known are skipped
							if(!AppContext.userIdUserNameHashtable.containsValue(userName))
							{
								// A fixed placeholder address is used when the entry has no email
								// attribute; when it has several values only the first is kept.
								String email = "to_be_updated@mail.example";
								if(sr.getAttributes().get(AppContext.applicationPropsAlt.getLdapEmailAttribute()) != null)
									email = (String)sr.getAttributes().get(AppContext.applicationPropsAlt.getLdapEmailAttribute()).get(0);

								CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
									"- adding user " + userName + "...");

								// Each object carries the user node type, the name, the full
								// distinguished name and the email, all escaped for an XML
								// attribute so quotes or ampersands in directory values keep the
								// list well formed.
								b.append("<object type=\"12\" name=\"" + CTextUtils.escapeAttributeString(userName) + "\" dn=\""
									+ CTextUtils.escapeAttributeString(sr.getNameInNamespace()) + "\" email=\""
									+ CTextUtils.escapeAttributeString(email) + "\"/>");

							}
							else
								CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
									"- skipping user " + userName + "...");
						}
					}

					// Examine the paged results control response
					Control[] controls = ctx.getResponseControls();
					// The cookie for the next page is read from the paged-results response control
					// of the page just processed.
					if(controls != null)
						for(int i = 0; i < controls.length; i++)
							if(controls[i] instanceof PagedResultsResponseControl)
							{
								PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
								prrc.getResultSize();
								cookie = prrc.getCookie();
							}

					// Re-activate paged results
					ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, false) });
				}
				while(cookie != null);

			}
			catch(PartialResultException e)
			{
				// handle the partial-results-exception
				CTraceUtils.trace((short)1, AppContext.logLevel, true, "[panel crt user]  ",
					"Partial result exception");
			}
			catch(Exception e)
			{
				// Any other failure during the paged search is logged with its stack trace; the
				// entries appended before it are still returned.
				CTraceUtils.trace((short)1, AppContext.logLevel, true, "[panel crt user]  ", e.toString());
				e.printStackTrace();
			}
		}
		catch(NamingException e1)
		{
			// Reached when the context cannot be created, for example on a bad address or failed
			// bind, or when a paging control cannot be set.
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[panel crt user]  ", e1.toString());
		}
		catch(IOException e2)
		{
			// The PagedResultsControl constructors declare IOException, which is handled here.
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[panel crt user]  ", e2.toString());
		}

		// Close the context when we're done
		if(ctx != null) try { ctx.close(); } catch(NamingException e3) { e3.printStackTrace(); }

		// The list is closed after the context is released, so every path above ends in a complete
		// XML document.
		b.append("</list>");

		// The XML is converted to JSON; how a list of zero, one or several objects comes out is
		// handled on the import side.
		return CConversionUtils.xmlToJson(b.toString());
	}

	// *** USERS

	public static String getLocalizedUserJson(HttpSession s)
	{
		// The user list is localized with the CLocalization object stored in the session.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getLocalizedUsersXml((CLocalization)s.getAttribute("localization")));
	}

	/**
	 * Returns the form describing one user, editable or read-only; updateUser reads its own "old"
	 * values from this output, so the field order here must stay in step with the positions it
	 * uses.
	 */
	public static String getUserDetailJson(HttpSession session, String userId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// The details are localized and also receive the viewing user's id from the session.
		String userDetails = ServiceLocator.getSelectEngine().getUserDetailsXml(userId,
			(CLocalization)session.getAttribute("localization"), (String)session.getAttribute("user_id"));

		// In read-only mode every caller gets the read-only form; otherwise the form stays
		// editable for holders of right 204, for user 10 and for users viewing their own record.
		if(!AppContext.isReadOnlyMode())
		{
			// a user can modify his own profile
			// admin user (10) can modify any user profile
			if(ApiResponses.checkRight(session, 204) == null
				|| ((String)session.getAttribute("user_id")).equalsIgnoreCase("10")
				|| ((String)session.getAttribute("user_id")).equalsIgnoreCase(userId))
				return CConversionUtils.xmlToJson(userDetails);
		}

		// otherwise the form is returned as read only
		return CConversionUtils.xmlToJson(CConversionUtils.formToReadOnlyForm(userDetails));
	}

	public static String getUserDisplayName(HttpSession session, String userId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// Returns the plain display name, not JSON, localized with the session's localization.
		return ServiceLocator.getSelectEngine().getUserDisplayName(userId, (CLocalization)session.getAttribute("localization"));
	}

	public static String getUserRolesJson(HttpSession session, String userId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// The roles of the user are read as XML and converted to JSON.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUserRolesXml(userId));
	}

	public static String getUserGroupsOfUserJson(HttpSession session, String userId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// The user groups that the user belongs to come back as XML and are converted to JSON.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUserGroupsOfUserXml(userId));
	}

	public static String getAllUsersJson(HttpSession session)
	{
		// The session is not used; the complete user list is converted from XML.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getAllUsersXml());
	}

	public static String getProfileJson(HttpSession session, String profileId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("profileId", profileId);
		if(paramCheckStr != null) return paramCheckStr;

		// The rights description for the profile is produced by
		// AuthSessionUtils.getProfileActionRights.
		return AuthSessionUtils.getProfileActionRights(session, profileId);
	}

	/**
	 * Falls back to the session's own user when userId is null, so a client can ask for its own
	 * rights on a team without knowing its id.
	 */
	public static String getUserTeamAccess(HttpSession session, String userId, String teamId)
	{
		if(userId == null)
		{
			// The concatenation turns whatever object the session holds under "user_id" into its
			// text form.
			if(session.getAttribute("user_id") != null)
				userId = "" + session.getAttribute("user_id");
			else
				return ApiResponses.error("no userId parameter provided and no user currently logged in this session!");
		}

		if(teamId == null)
			return ApiResponses.error("no teamId parameter provided!");

		// teamId is only checked for null here; the rights lookup is called with a false flag.
		return AuthSessionUtils.getUserActionRights(session, userId, teamId, false);
	}



	// *** USER GROUPS ***

	public static String getRoleListJson(HttpSession session)
	{
		// Role names are localized with the session's localization before conversion.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getRoleListXml((CLocalization)session.getAttribute("localization")));
	}

	public static String getUserGroupDetailJson(HttpSession session, String usergroupId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("usergroupId", usergroupId);
		if(paramCheckStr != null) return paramCheckStr;

		String userGroupDetails = ServiceLocator.getSelectEngine().getUserGroupDetailsXml(usergroupId,
			(CLocalization)session.getAttribute("localization"));

		// The read-only flag is passed to the conversion, so in read-only mode the group form
		// comes back read-only; updateUserGroup reads its old name from this output.
		return CConversionUtils.xmlToJson(userGroupDetails, AppContext.isReadOnlyMode());
	}

	public static String getUserGroupName(HttpSession session, String usergroupId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("usergroupId", usergroupId);
		if(paramCheckStr != null) return paramCheckStr;

		// Returns the plain group name, not JSON.
		return ServiceLocator.getSelectEngine().getUserGroupName(usergroupId, (CLocalization)session.getAttribute("localization"));
	}

	public static String getUserGroupTreeJson(HttpSession session, String usergroupId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("usergroupId", usergroupId);
		if(paramCheckStr != null) return paramCheckStr;

		// The tree of the group comes from the select engine as XML and is converted to JSON.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUserGroupTreeXml(usergroupId));
	}


	/**
	 * Returns the ids of the folders the group can see rather than the tree itself; group 10 gets
	 * every folder, any other group only the tree for its own id.
	 */
	public static String getFolderTreeForUserGroup(HttpSession session, String usergroupId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("usergroupId", usergroupId);
		if(paramCheckStr != null) return paramCheckStr;

		String folderXml = "";
		Vector v = new Vector();
		// Integer.parseInt throws NumberFormatException on non-numeric text, so this step depends
		// on what checkIdParameter accepted.
		v.add(Integer.valueOf(Integer.parseInt(usergroupId)));
		if(Integer.parseInt(usergroupId) != 10)
			folderXml = ServiceLocator.getSelectEngine().getFolderTreeXml(v);
		else
			folderXml = ServiceLocator.getSelectEngine().getAllFoldersTreeXml();

		// The XPath "//@id" collects every id attribute at any depth of the tree XML, so nesting
		// is flattened into one list.
		v = CConversionUtils.integerNodeListToVector(
			"folder",
			CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(folderXml), "//@id"));

		return ApiResponses.formatIdList(v);
	}




	/**
	 * connectorIndex is optional: a missing or blank value selects connector type 0, while a
	 * present value must pass the id check and fit in a short.
	 */
	public static String getFolderTreeForConnector(HttpSession session, String usergroupId, String connectorIndex)
	{
		short connectorType = 0;

		if(connectorIndex != null && connectorIndex.trim().length() > 0)
		{
			String connectorCheckStr = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);
			if(connectorCheckStr != null) return connectorCheckStr;

			connectorType = Short.parseShort(connectorIndex);
		}

		// The group id is checked after the connector index, so a bad connector index is the error
		// reported when both are wrong.
		String paramCheckStr = ApiResponses.checkIdParameter("usergroupId", usergroupId);
		if(paramCheckStr != null) return paramCheckStr;

		Vector v = new Vector();
		v.add(Integer.valueOf(Integer.parseInt(usergroupId)));

		// The connector's folder tree for the group is reduced to its id attributes and formatted
		// as an id list.
		return ApiResponses.formatIdList( CConversionUtils.integerNodeListToVector(
			"folder",
			CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getConnectorFolderTreeXml(connectorType, v)), "//@id")));
	}

	/**
	 * Same parameter handling as getFolderTreeForConnector, but the folder tree comes from
	 * getFolderTreeByTypeXml.
	 */
	public static String getFolderTreeByType(HttpSession session, String usergroupId, String connectorIndex)
	{
		short connectorType = 0;

		if(connectorIndex != null && connectorIndex.trim().length() > 0)
		{
			String connectorCheckStr = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);
			if(connectorCheckStr != null) return connectorCheckStr;

			connectorType = Short.parseShort(connectorIndex);
		}

		String paramCheckStr = ApiResponses.checkIdParameter("usergroupId", usergroupId);
		if(paramCheckStr != null) return paramCheckStr;

		Vector v = new Vector();
		v.add(Integer.valueOf(Integer.parseInt(usergroupId)));

		// Every id attribute of the returned tree is flattened into one id list, as in
		// getFolderTreeForConnector.
		return ApiResponses.formatIdList( CConversionUtils.integerNodeListToVector(
			"folder",
			CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getFolderTreeByTypeXml(connectorType, v)), "//@id")));
	}


	public static String getFilteredTeamIds(HttpSession s)
	{
		// The filter is whatever setFilteredTeamIds last stored in this session.
		return ApiResponses.formatIdList((Vector)s.getAttribute("filtered_team_ids"));
	}

	public static String getEnabledUsersCount(HttpSession session)
	{
		// Returns the count of enabled users under the key "nbEnabledUsers".
		return  ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getNbEnabledUsers(), "nbEnabledUsers");
	}

	public static String getUsersCount(HttpSession session)
	{
		// Returns the count of all users under the key "nbUsers".
		return  ApiResponses.valueResponse(ServiceLocator.getSelectEngine().getNbUsers(), "nbUsers");
	}

	/**
	 * Creates one local user; the steps run in a fixed order, so a rejected request writes
	 * nothing: id and right 202 checks, license limits, reading fields, name and duplicate checks,
	 * password rules, then the insert, cache reloads, audit entry and the default role.
	 */
	public static String createUser(HttpSession session, HttpServletRequest request, String parentFolderId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 202);
		if(rightsCheckStr != null) return rightsCheckStr;

		// The localization is used for every error and warning text returned below.
		CLocalization localization = (CLocalization)session.getAttribute("localization");
		String payload = ApiResponses.readBody(request);
		StringBuffer resultBuffer = null;
		StringBuffer errorBuffer = null;
		String result = "";
		String warning = "";

		// [0] = enabled users, [1] = maximum number of users in the license
		int[] numbers = ConnectionRecovery.getUserLicenseLimits();
		int enabledUsers = numbers[0];
		int licenseNbMaxUsers = numbers[1];

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"enabledUsers = " + enabledUsers);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"licenseNbMaxUsers = " + licenseNbMaxUsers);

		// A non-positive maximum skips the limit. Example: maximum 20 with 20 enabled users fails
		// since 20 < 21; with 19 enabled the new user is accepted with a warning because 20 equals
		// 19 + 1.
		if((licenseNbMaxUsers > 0) && (licenseNbMaxUsers < enabledUsers + 1))
			return ApiResponses.error(
				localization.getTerm("warning.content.Number_of_users_reached_in_license")
				+ "<br/><br/>" + localization.getTerm("warning.resolution.contact_sales_now_to_extend_your_license"));
		else if(licenseNbMaxUsers == enabledUsers + 1)
			warning = localization.getTerm("warning.content.Last_user_supported_by_license")
				+ "<br/><br/>" + localization.getTerm("warning.resolution.contact_sales_to_extend_your_license");

		// The payload fields are read by position: 0 name, 1 password, 2 language, 3 email, 4
		// enabled flag, 5 country name and 9 title name; positions 6 to 8 are not read.
		String userName = ApiResponses.getFieldValue(payload, 0);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- userName = " + userName);

		String userPassword = ApiResponses.getFieldValue(payload, 1);

		// Preferred language
		String userPreferredLanguage = ApiResponses.getFieldValue(payload, 2);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- preferredLanguage = " + userPreferredLanguage);

		// The language name is turned into a locale code, which is what insertUser stores.
		String userPreferredLocal = CLocalizationUtils.languageToLocal(userPreferredLanguage);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- preferredLocal = " + userPreferredLocal);

		String userEmail = ApiResponses.getFieldValue(payload, 3);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- userEmail = " + userEmail);

		// 1 -> enabled
		// 0 -> disabled
		String newActivated = ApiResponses.getFieldValue(payload, 4);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- userEnabled = " + newActivated);

		String selectedItem = ApiResponses.getFieldValue(payload, 5);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- countryName = " + selectedItem);

		// The country name is translated through AppContext.countryNameIdHashtable; an unknown
		// name gives a null id that is passed on as is.
		String selectedCountryId = (String)AppContext.countryNameIdHashtable.get(selectedItem);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- countryId = " + selectedCountryId);

		// user title
		selectedItem = ApiResponses.getFieldValue(payload, 9);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- title name = " + selectedItem);

		// The concatenation means an unknown title becomes the text "null" instead of a null
		// reference.
		String selectedTitleId = "" + AppContext.titleNameIdHashtable.get(selectedItem);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"- title id = " + selectedTitleId);

		// A user created enabled goes through a second license test; any non-empty warning text
		// aborts the creation.
		if(newActivated.equals("1"))
		{
			String errorLicense = ConnectionRecovery.getLicenseWarning(1, localization);
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
				"errorLicense = " + errorLicense);
			if(errorLicense != null && errorLicense.length() > 0)
				return ApiResponses.error(errorLicense);
		}

		// check empty fields
		if(userName.length() == 0)
				return ApiResponses.error(localization.getTerm("error.content.Empty_name"));

		// check existing entry into database
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"checking if that username \"" + userName + "\" already exists in the database...");

		// Names are unique: any existing row with the same user_name in table_user stops the
		// creation.
		if(ServiceLocator.getSelectEngine().countItemsWithValue("table_user", "user_name", userName) > 0)
			return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));

		// check password is not null
		if(userPassword == null)
			return ApiResponses.error(localization.getTerm("error.content.Invalid_password_confirm"));

		// check password complexity
		boolean valid = true;

		// The minimum length always applies, and each character class is added only when its
		// property is switched on; valid ends true only if every active rule holds.
		valid = CTextUtils.doesTextHasMimumLength(userPassword, AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber());

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeUppercaseCharacter())
			valid = valid && CTextUtils.doesTextHasUppercaseCharacters(userPassword);

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeLowercaseCharacter())
			valid = valid && CTextUtils.doesTextHasLowercaseCharacters(userPassword);

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeSpecialCharacter())
			valid = valid && CTextUtils.doesTextHasSpecialCharacters(userPassword);

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeNumberCharacter())
			valid = valid && CTextUtils.doesTextHasNumberCharacters(userPassword);

		if(valid)
		{
			// The stored hash is built from both the user name and the password, which is why
			// updateUser rebuilds it when a user is renamed.
			PasswordHash userPasswordHash = new PasswordHash(userName, userPassword);
			resultBuffer = new StringBuffer();

			// Local users are inserted with the flag "0" and an empty distinguished name, where
			// importLdapUsers passes "1" and the directory name; a positive return is the new user
			// id.
			int userId = ServiceLocator.getAttachmentManager().insertUser(parentFolderId, userName, userPasswordHash.toString(), userPreferredLocal, userEmail, selectedTitleId, newActivated, selectedCountryId, "0", "");
			if(userId > 0)
			{
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"refreshing userIdUserName hashtable...");
				// The user table, the user-country table and the weekend-day table in AppContext
				// are reloaded from the database so lookups made after this request see the new
				// user.
				AppContext.userIdUserNameHashtable = ServiceLocator.getSelectEngine().getUserIdUserNameHashtable();
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"- userIdUserNameHashtable = " + AppContext.userIdUserNameHashtable);

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"refreshing userIdCountryId hashtable...");
				AppContext.userIdCountryIdHashtable = ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().getUserCountriesXml());
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"- userIdCountryIdHashtable = " + AppContext.userIdCountryIdHashtable);

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"refreshing userIdWeekendDays hashtable...");
				AppContext.userIdWeekendDaysHashtable = ConnectionRecovery.parseXmlIdToDelimitedIntegers(ServiceLocator.getSelectEngine().getUserWeekendDaysXml());
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"- userIdWeekendDaysHashtable = " + AppContext.userIdWeekendDaysHashtable);

				Calendar calendar = CCalendarUtils.getTimezonedInstance();

				// The creation is recorded as a change on the new user, made by the session's
				// user, with the item description followed by the name.
				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					"" + session.getAttribute("user_id"), "1",
					ExportScope.describeItem((short)12, userId) + " "
						+ userName);

				// 50 is the admin profile...
				int roleResult = ServiceLocator.getAttachmentManager().insertUserRole("" + userId, "50", "10");

				// The new user gets a role with profile 50 on team 10; success is reported only
				// when that role insert returns a positive value, otherwise a generic error is
				// returned although the user row already exists.
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"result insertUserRole = " + roleResult);

				// The success reply is assembled by hand with the new id and parent folder, plus
				// the license warning when there is one.
				if(roleResult > 0)
				{
					if(warning.trim().length() > 0)
						resultBuffer.append("{\"result\":\"success\",\"id\":" + userId + ",\"parentFolderId\":" + parentFolderId + ",\"warning\":\"" + warning + "\"}");
					else
						resultBuffer.append("{\"result\":\"success\",\"id\":" + userId + ",\"parentFolderId\":" + parentFolderId + "}");
				}
				else
					resultBuffer.append(ApiResponses.genericErrorResponse());
			}
			else
				resultBuffer.append(ApiResponses.genericErrorResponse());

			result = resultBuffer.toString();
		}
		else
		{
			// Each rule is checked again so that the reply lists, as HTML items, only the rules
			// this password breaks; the length message receives the configured minimum as its
			// parameter.
			errorBuffer = new StringBuffer();

			errorBuffer.append("<ul>");

			if(!CTextUtils.doesTextHasMimumLength(userPassword, AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber()))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_not_long_enough",
					"" + AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber())
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeUppercaseCharacter()
				&& !CTextUtils.doesTextHasUppercaseCharacters(userPassword))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_uppercase_letters")
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeLowercaseCharacter()
				&& !CTextUtils.doesTextHasLowercaseCharacters(userPassword))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_lowercase_letters")
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeSpecialCharacter()
				&& !CTextUtils.doesTextHasSpecialCharacters(userPassword))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_special_characters")
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeNumberCharacter()
				&& !CTextUtils.doesTextHasNumberCharacters(userPassword))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_numbers") + "</li>");
			}

			errorBuffer.append("</ul>");

			result = ApiResponses.error(
				localization.getTerm("error.content.Password_not_complex_enough")
				+ "<br/>" + errorBuffer);
		}

		return result;
	}

	/**
	 * Imports the users chosen from listLdapUsers: each entry becomes an enabled user with fixed
	 * defaults and an empty password, gets one role with the given profile and team, and the reply
	 * counts successes and failures.
	 */
	public static String importLdapUsers(HttpSession session, HttpServletRequest request, String parentFolderId, String profileId, String teamId)
	{
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{COMMON        }  ",
			"importing LDAP users...");

		String paramCheckStr = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(paramCheckStr != null) return paramCheckStr;

		String profileCheckStr = ApiResponses.checkIdParameter("profileId", profileId);
		if(profileCheckStr != null) return profileCheckStr;

		String teamCheckStr = ApiResponses.checkIdParameter("teamId", teamId);
		if(teamCheckStr != null) return teamCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 202);
		if(rightsCheckStr != null) return rightsCheckStr;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
		String payload = ApiResponses.readBody(request);
		String warning = "";

		// as listLdapUsers answers: several users in an array, one as an object, none as "list":""
		JSONObject list = new JSONObject(payload).optJSONObject("list", new JSONObject());
		// The payload is the JSON produced from listLdapUsers' XML, in which "list.object" is an
		// array when several users are sent, a single object when one is sent, and absent when
		// none is.
		JSONArray jsonObjectArray = list.optJSONArray("object", new JSONArray());
		// A single object is put into the otherwise empty array. Example:
		// {"list":{"object":{...}}} gives an array of length 1, while {"list":""} gives length 0
		// and an empty import.
		if(list.optJSONObject("object") != null)
			jsonObjectArray.put(list.getJSONObject("object"));
		// The payload size is what the license test adds to the enabled count.
		int payloadSize = jsonObjectArray.length();

		int[] numbers = ConnectionRecovery.getUserLicenseLimits();
		int enabledUsers = numbers[0];
		int licenseNbMaxUsers = numbers[1];

		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"enabledUsers = " + enabledUsers);
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
			"licenseNbMaxUsers = " + licenseNbMaxUsers);

		// Example: maximum 20, 18 enabled and 3 users sent fails since 20 < 21, while 2 users
		// pass; the warning branch compares with one extra user, not with the payload size.
		if((licenseNbMaxUsers > 0) && (licenseNbMaxUsers < enabledUsers + payloadSize))
			return ApiResponses.error(
				localization.getTerm("warning.content.Number_of_users_reached_in_license")
				+ "<br/><br/>" + localization.getTerm("warning.resolution.contact_sales_now_to_extend_your_license"));
		else if(licenseNbMaxUsers == enabledUsers + 1)
			warning = localization.getTerm("warning.content.Last_user_supported_by_license")
				+ "<br/><br/>" + localization.getTerm("warning.resolution.contact_sales_to_extend_your_license");

		// All imported users share these values: the locale, the enabled flag, the country value
		// passed in the country position and the title id.
		String newPreferredLocal = "fr_FR";
		String newActivated = "1";
		String selectedItem = "FR";
		String selectedTitleId = "100";
		int createdNumber = 0;
		int failureNumber = 0;

		for(int i = 0; i < jsonObjectArray.length(); i++)
		{
			JSONObject user = jsonObjectArray.getJSONObject(i);
			// getString throws JSONException when "name", "email" or "dn" is missing; nothing in
			// this method catches it, so such an entry ends the request with an exception.
			String userName = user.getString("name");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
				"- userName = " + userName);

			String userEmail = user.getString("email");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
				"- userEmail = " + userEmail);

			String userDn = user.getString("dn");
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
				"- userEmail = " + userEmail);

			// Imported users get a hash of an empty password.
			PasswordHash userPasswordHash = new PasswordHash(userName, "");

			// Directory users are inserted with the flag "1" and their distinguished name, unlike
			// createUser.
			int userId = ServiceLocator.getAttachmentManager().insertUser(parentFolderId, userName, userPasswordHash.toString(), newPreferredLocal, userEmail, selectedTitleId, newActivated, selectedItem, "1", userDn);
			if(userId > 0)
			{
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"refreshing userIdUserName hashtable...");
				// The three AppContext tables are reloaded after each successful insert, so the
				// known-user check in listLdapUsers sees every imported name.
				AppContext.userIdUserNameHashtable = ServiceLocator.getSelectEngine().getUserIdUserNameHashtable();
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"- userIdUserNameHashtable = " + AppContext.userIdUserNameHashtable);

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"refreshing userIdCountryId hashtable...");
				AppContext.userIdCountryIdHashtable = ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().getUserCountriesXml());
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"- userIdCountryIdHashtable = " + AppContext.userIdCountryIdHashtable);

				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel crt user]  ",
					"refreshing userIdWeekendDays hashtable...");
				AppContext.userIdWeekendDaysHashtable = ConnectionRecovery.parseXmlIdToDelimitedIntegers(ServiceLocator.getSelectEngine().getUserWeekendDaysXml());
				CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
					"- userIdWeekendDaysHashtable = " + AppContext.userIdWeekendDaysHashtable);

				// Only successful inserts are counted; an insert returning zero or less counts as
				// a failure and skips the role step.
				createdNumber++;

				Calendar calendar = CCalendarUtils.getTimezonedInstance();

				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					"" + session.getAttribute("user_id"), "1",
					ExportScope.describeItem((short)12, userId) + " "
					+ userName);
			}
			else
			{
				failureNumber++;
				continue;
			}

			// The role uses the profile and team chosen by the caller; its result is only traced
			// and does not change the counts.
			int result2 = ServiceLocator.getAttachmentManager().insertUserRole("" + userId, profileId, teamId);
			CTraceUtils.trace((short)4, AppContext.logLevel, true, "[panel crt user]  ",
				"result insertUserRole = " + result2);
		}

		// The reply carries the created and failed counts, with the other two counts always 0.
		return ApiResponses.buildResponse(createdNumber, failureNumber, 0, 0);
	}

	/**
	 * Applies an edited user form: it compares the submitted fields with the current ones read
	 * through getUserDetailJson, checks the license and password rules, writes the row with or
	 * without a new password hash, then records one audit entry for each field that changed.
	 */
	public static String updateUser(HttpSession session, HttpServletRequest request)
	{
		CLocalization localization = (CLocalization)session.getAttribute("localization");
		// The session must hold the user id as numeric text; Integer.parseInt throws otherwise.
		int currentUserId = Integer.parseInt((String)session.getAttribute("user_id"));
		int affectedRows = -1;

		String payload = ApiResponses.readBody(request);

		// user id of the current selected line
		int userId = ApiResponses.getIntFieldValue(payload, 0);
		// A negative value means the id field could not be read from the payload.
		if(userId < 0)
			return ApiResponses.error("Couldn't retrieve user id");

		// Editing one's own record needs no right; editing anyone else needs right 204.
		if(userId != currentUserId)
		{
			String rightsCheckStr = ApiResponses.checkRight(session, 204);
			if(rightsCheckStr != null) return rightsCheckStr;
		}

		// The old values come from the same form the client edits, so both are parsed with the
		// same field positions.
		String oldDetails = getUserDetailJson(session, "" + userId);

		if(ApiResponses.parseNamesAndValues(oldDetails) == null)
			return ApiResponses.error("Wrong format in old names and values");

		if(ApiResponses.parseNamesAndValues(payload) == null)
			return ApiResponses.error("Wrong format in new names and values");

		// Positions here are 1 name, 2 password, 3 language, 4 email, 5 enabled flag, 6 country
		// name, 8 distinguished name and 9 title, which differs from createUser's payload, where 4
		// is the enabled flag and 5 the country.
		String oldUserName = ApiResponses.getFieldValue(oldDetails, 1);
		String oldDn = ApiResponses.getFieldValue(oldDetails, 8);
		String oldActivated = ApiResponses.getFieldValue(oldDetails, 5);
		String oldPassword = ApiResponses.getFieldValue(oldDetails, 2);
		String oldLanguage = ApiResponses.getFieldValue(oldDetails, 3);
		String oldEmail = ApiResponses.getFieldValue(oldDetails, 4);
		String oldCountryId = (String)AppContext.countryNameIdHashtable.get(ApiResponses.getFieldValue(oldDetails, 6));
		String oldUserTitle = ApiResponses.getFieldValue(oldDetails, 9);

		String newDn = ApiResponses.getFieldValue(payload, 8);
		String newActivated = ApiResponses.getFieldValue(payload, 5);
		String newUserName = ApiResponses.getFieldValue(payload, 1);
		String newPassword = ApiResponses.getFieldValue(payload, 2);
		String newLanguage = ApiResponses.getFieldValue(payload, 3);
		String newEmail = ApiResponses.getFieldValue(payload, 4);
		String newCountryName = ApiResponses.getFieldValue(payload, 6);
		// The new country name is translated through the same table as the old one, so the two ids
		// compare directly in the country change check below.
		String newCountryId = (String)AppContext.countryNameIdHashtable.get(newCountryName);

		String newUserTitle = ApiResponses.getFieldValue(payload, 9);
		// As in createUser, an unknown title becomes the text "null".
		String newUserTitleId = "" + AppContext.titleNameIdHashtable.get(newUserTitle);

		// a renamed user keeping his masked password gets his stored password back
		if(!oldUserName.equals(newUserName) && newPassword != null && newPassword.equals("********************"))
		{
			// The stored hash gives back the current password through getPassword, so it can be
			// hashed again with the new name. Example: renaming a user while the password field
			// still shows the mask replaces the mask with the real password, and the full password
			// path runs below.
			String userPasswordHashStr = ServiceLocator.getSelectEngine().getUserPasswordHash(oldUserName);
			newPassword = new PasswordHash(userPasswordHashStr).getPassword();
		}

		String warning = "";
		// The license is checked only when a disabled user ("0") is switched to enabled ("1");
		// other edits never hit the limit.
		if(oldActivated != null && newActivated != null && oldActivated.equals("0") && newActivated.equals("1"))
		{
			int[] numbers = ConnectionRecovery.getUserLicenseLimits();
			int enabledUsers = numbers[0];
			int licenseNbMaxUsers = numbers[1];

			if((licenseNbMaxUsers > 0) && (licenseNbMaxUsers < enabledUsers + 1))
				return ApiResponses.error(
					localization.getTerm("warning.content.Number_of_users_reached_in_license")
					+ "<br/><br/>" + localization.getTerm("warning.resolution.contact_sales_now_to_extend_your_license"));
			else if(licenseNbMaxUsers == enabledUsers + 1)
				warning = localization.getTerm("warning.content.Last_user_supported_by_license")
					+ "<br/><br/>" + localization.getTerm("warning.resolution.contact_sales_to_extend_your_license");
		}

		// A null DN only means the form did not show that field; the DN update below is then
		// skipped.
		if(newDn == null)
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[disp user det ]  ",
				"LDAP DN field is not visible");

		// A record that had a password must keep sending one; a missing field is rejected.
		if(oldPassword != null && newPassword == null)
			return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));

		PasswordHash userPasswordHash = null;
		String oldPasswordHashText = "";

		// A real new password is present: the mask string means the password is left as it is and
		// skips this whole block.
		if(newPassword != null && !newPassword.equals("********************"))
		{
			// check password complexity...
			boolean valid = true;

			valid = CTextUtils.doesTextHasMimumLength(newPassword, AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber());

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeUppercaseCharacter())
				valid = valid && CTextUtils.doesTextHasUppercaseCharacters(newPassword);

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeLowercaseCharacter())
				valid = valid && CTextUtils.doesTextHasLowercaseCharacters(newPassword);

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeSpecialCharacter())
				valid = valid && CTextUtils.doesTextHasSpecialCharacters(newPassword);

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeNumberCharacter())
				valid = valid && CTextUtils.doesTextHasNumberCharacters(newPassword);

			if(!valid)
			{
				StringBuffer errorBuffer = new StringBuffer();

				errorBuffer.append("<ul>");

				if(!CTextUtils.doesTextHasMimumLength(newPassword, AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber()))
				{
					errorBuffer.append("<li>"
						+ localization.getTerm("error.content.Password_not_long_enough",
						"" + AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber())
						+ "</li>");
				}

				if(AppContext.applicationPropsAlt.isPasswordMustIncludeUppercaseCharacter()
					&& !CTextUtils.doesTextHasUppercaseCharacters(newPassword))
				{
					errorBuffer.append("<li>"
						+ localization.getTerm("error.content.Password_must_contain_uppercase_letters")
						+ "</li>");
				}

				if(AppContext.applicationPropsAlt.isPasswordMustIncludeLowercaseCharacter()
					&& !CTextUtils.doesTextHasLowercaseCharacters(newPassword))
				{
					errorBuffer.append("<li>"
						+ localization.getTerm("error.content.Password_must_contain_lowercase_letters")
						+ "</li>");
				}

				if(AppContext.applicationPropsAlt.isPasswordMustIncludeSpecialCharacter()
					&& !CTextUtils.doesTextHasSpecialCharacters(newPassword))
				{
					errorBuffer.append("<li>"
						+ localization.getTerm("error.content.Password_must_contain_special_characters")
						+ "</li>");
				}

				if(AppContext.applicationPropsAlt.isPasswordMustIncludeNumberCharacter()
					&& !CTextUtils.doesTextHasNumberCharacters(newPassword))
				{
					errorBuffer.append("<li>"
						+ localization.getTerm("error.content.Password_must_contain_numbers") + "</li>");
				}

				errorBuffer.append("</ul>");

				return ApiResponses.error(
					localization.getTerm("error.content.Password_not_complex_enough")
					+ "<br/>" + errorBuffer);
			}

			// When the old form had no password field the user is hashed with an empty password,
			// whatever text was submitted.
			if(oldPassword != null)
				userPasswordHash = new PasswordHash(newUserName, newPassword);
			else
				userPasswordHash = new PasswordHash(newUserName, "");

			// The history is a delimited string of hashes, oldest first, which is why the oldest
			// entry is at index 0.
			Vector oldPasswordVector = CConversionUtils.delimitedStringToStringVector(
				ServiceLocator.getSelectEngine().getOldPasswordHashes("" + userId));
			// The loop walks from the newest entry back over the last getPasswordNonIdentical
			// entries and compares case-insensitively. Example: 10 stored hashes and a setting of
			// 3 check indexes 9, 8 and 7 only.
			int oldPasswordVectorSize = oldPasswordVector.size();

			// the new password must differ from the last ones
			for(int k = oldPasswordVectorSize - 1; k >= oldPasswordVectorSize - AppContext.applicationPropsAlt.getPasswordNonIdentical() && k >= 0; k--)
			{
				String oldPasswordFromVector = (String)oldPasswordVector.get(k);
				if(userPasswordHash.toString().equalsIgnoreCase(oldPasswordFromVector))
				{
					return ApiResponses.error(
						localization.getTerm("error.content.Password_already_used")
						+ "<br/>" + AppContext.localization.getTerm("error.content.Choose_different_password",
						"" + AppContext.applicationPropsAlt.getPasswordNonIdentical()));
				}
			}

			// at most 10 password hashes are kept
			if(oldPasswordVector.size() == 0)
				oldPasswordHashText = userPasswordHash.toString();
			else if(oldPasswordVector.size() <= 9)
			{
				// Example: with 4 stored hashes the new one becomes the fifth, while with 10
				// stored the oldest is dropped before the append, so the count stays at 10.
				oldPasswordVector.add(userPasswordHash.toString());
				oldPasswordHashText = CConversionUtils.vectorToDelimitedString(oldPasswordVector);
			}
			else if(oldPasswordVector.size() >= 10)
			{
				// remove oldest password
				oldPasswordVector.remove(0);
				oldPasswordVector.add(userPasswordHash.toString());
				oldPasswordHashText = CConversionUtils.vectorToDelimitedString(oldPasswordVector);
			}
		}
		else
		{
			// in case the command is sent without a password field...
			if(newPassword == null)
				userPasswordHash = new PasswordHash(newUserName, "");
			else if(newPassword.equals("********************"))
				userPasswordHash = null; // do not update user password
		}

		// existing check
		if(ServiceLocator.getSelectEngine().countOtherItemsWithValue("table_user", "user_name", newUserName, "user_id", "" + userId) > 0)
			return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));

		String newLocale = CLocalizationUtils.languageToLocal(newLanguage);

		Calendar calendar = CCalendarUtils.getTimezonedInstance();

		if(userPasswordHash == null)
		{
			// With no new hash the row is updated without touching the password, its change time
			// or its history.
			affectedRows = ServiceLocator.getThreadUtils().updateUserDetails("" + userId, newUserName, newLocale, newEmail, newActivated, newCountryId, newUserTitleId);
		}
		else
		{
			// The password variant also stores the change time and the updated history string
			// built above.
			affectedRows = ServiceLocator.getThreadUtils().updateUserDetailsWithPassword("" + userId, newUserName, userPasswordHash.toString(), newLocale,
				newEmail, newActivated, newCountryId, newUserTitleId, CCalendarUtils.calendarToString(calendar),
				oldPasswordHashText);
		}

		if(affectedRows <= 0)
		{
			// The update touched no row, so the request ends before any audit entry or cache
			// change is made.
			return ApiResponses.genericErrorResponse();
		}
		else
		{
			// Each changed field gets its own audit entry, with the old and new values joined by
			// an arrow.
			if(oldActivated != null && !oldActivated.equals(newActivated))
			{
				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					(String)session.getAttribute("user_id"), "36",
					oldActivated +  " --> " + newActivated);
			}

			if(!oldLanguage.equals(newLanguage))
			{
				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					(String)session.getAttribute("user_id"), "37",
					oldLanguage +  " --> " + newLanguage);
			}

			if(!oldEmail.equals(newEmail))
			{
				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					(String)session.getAttribute("user_id"), "38",
					oldEmail +  " --> " + newEmail);
			}

			if(!oldUserTitle.equals(newUserTitle))
			{
				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					(String)session.getAttribute("user_id"), "39",
					oldUserTitle +  " --> " + newUserTitle);
			}
		}

		// The password entry compares the text of the two form fields and records no values, only
		// that a change happened.
		if(oldPassword != null && !oldPassword.equals(newPassword))
		{
			ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"), "42",
				"");
		}

		// only the admin user may change the dn, with LDAP and SSO enabled
		if(oldDn != null && newDn != null
			&& AppContext.applicationPropsAlt.isLdapEnabled()
			&& AppContext.enabledPlugins.get("ZENRANO_SSO") != null
			&& ((String)session.getAttribute("user_id")).equalsIgnoreCase("10") && !oldDn.equals(newDn))
		{
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[disp user det ]  ",
				"updating dn...");
			// A DN update failure returns a generic error, although the detail update above has
			// already been written.
			int result2 = ServiceLocator.getThreadUtils().updateUserLdapDn("" + userId, newDn);
			if(result2 <= 0)
				return ApiResponses.genericErrorResponse();

			ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"), "45",
				oldDn + " --> " + newDn);
		}

		// A country change reloads both the user-country and the weekend-day tables, and the audit
		// entry shows country names looked up from the ids.
		if(!oldCountryId.equals(newCountryId))
		{
			AppContext.userIdCountryIdHashtable = ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().getUserCountriesXml());
			AppContext.userIdWeekendDaysHashtable = ConnectionRecovery.parseXmlIdToDelimitedIntegers(ServiceLocator.getSelectEngine().getUserWeekendDaysXml());

			ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"), "46",
				(String)AppContext.countryIdNameHashtable.get(oldCountryId) + " --> " + (String)AppContext.countryIdNameHashtable.get(newCountryId));
		}

		// A change of letter case alone leaves the name table and audit log untouched; any other
		// rename is written into AppContext.userIdUserNameHashtable under the int user id.
		if(!oldUserName.equalsIgnoreCase(newUserName))
		{
			AppContext.userIdUserNameHashtable.put(userId, newUserName);
			if(!oldUserName.equals(newUserName))
			{
				ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
					(String)session.getAttribute("user_id"), "15",
					oldUserName +  " --> " + newUserName);
			}
		}

		String result;
		if(affectedRows > 0)
		{
			// The license warning from the enable check is added to the success reply when there
			// is one.
			if(warning.trim().length() > 0)
				result = "{\"result\":\"success\",\"warning\":\"" + warning + "\"}";
			else
				result = "{\"result\":\"success\"}";
		}
		else
			result = ApiResponses.genericErrorResponse();

		return result;
	}

	// *** PASSWORD
	public static String updatePassword(HttpSession session, String password, String sessionUuid)
	{
		// Changes the password of the session's own user, so no right is checked; an empty
		// password is rejected first.
		String constantStr = ApiResponses.checkNotEmpty("password", password);
		if(constantStr != null) return constantStr;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
		// The user id comes from the session, not from the request, so this call cannot reach
		// another account.
		String currentUserId = (String)session.getAttribute("user_id");
		StringBuffer errorBuffer = null;

		boolean valid = true;

		// The same rules as createUser and updateUser apply: the minimum length always, and each
		// character class only when switched on.
		valid = CTextUtils.doesTextHasMimumLength(password, AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber());

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeUppercaseCharacter())
			valid = valid && CTextUtils.doesTextHasUppercaseCharacters(password);

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeLowercaseCharacter())
			valid = valid && CTextUtils.doesTextHasLowercaseCharacters(password);

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeSpecialCharacter())
			valid = valid && CTextUtils.doesTextHasSpecialCharacters(password);

		if(AppContext.applicationPropsAlt.isPasswordMustIncludeNumberCharacter())
			valid = valid && CTextUtils.doesTextHasNumberCharacters(password);

		if(valid)
		{
			// get current user name...
			String userName = ServiceLocator.getSelectEngine().getUserName(currentUserId);

			// The name is read from the database so the hash is built exactly as createUser and
			// updateUser build it.
			PasswordHash userPasswordHash = new PasswordHash(userName, password);

			// The reuse check and the trimming to 10 stored hashes follow the same rules as in
			// updateUser.
			Vector oldPasswordVector = CConversionUtils.delimitedStringToStringVector(
				ServiceLocator.getSelectEngine().getOldPasswordHashes(currentUserId));
			int oldPasswordVectorSize = oldPasswordVector.size();

			// the new password must differ from the last ones
			for(int k = oldPasswordVectorSize - 1; k >= oldPasswordVectorSize - AppContext.applicationPropsAlt.getPasswordNonIdentical() && k >= 0; k--)
			{
				String oldPasswordFromVector = (String)oldPasswordVector.get(k);
				if(userPasswordHash.toString().equalsIgnoreCase(oldPasswordFromVector))
				{
					return ApiResponses.error(
						localization.getTerm("error.content.Password_already_used")
						+ "<br/>" + AppContext.localization.getTerm("error.content.Choose_different_password",
						"" + AppContext.applicationPropsAlt.getPasswordNonIdentical()));
				}
			}

			// at most 10 password hashes are kept
			String oldPasswordHashText2 = "";
			if(oldPasswordVector.size() == 0)
				oldPasswordHashText2 = userPasswordHash.toString();
			else if(oldPasswordVector.size() <= 9)
			{
				oldPasswordVector.add(userPasswordHash.toString());
				oldPasswordHashText2 = CConversionUtils.vectorToDelimitedString(oldPasswordVector);
			}
			else if(oldPasswordVector.size() >= 10)
			{
				// remove oldest password
				oldPasswordVector.remove(0);
				oldPasswordVector.add(userPasswordHash.toString());
				oldPasswordHashText2 = CConversionUtils.vectorToDelimitedString(oldPasswordVector);
			}

			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			// The new hash, its change time and the updated history are written together for the
			// session's user.
			int affectedRows = ServiceLocator.getThreadUtils().updateUserPassword(
				currentUserId,
				userPasswordHash.toString(),
				CCalendarUtils.calendarToString(calendar),
				oldPasswordHashText2);

			if(affectedRows <= 0)
			{
				ApiResponses.genericErrorResponse();
			}
			else
			{
				ServiceLocator.getAttachmentManager().insertChange("12",
					""	+ currentUserId,
					CCalendarUtils.calendarToString(calendar),
					(String)session.getAttribute("user_id"),
					"42",
					"");

				// Once the password is written the session flag "only_update_user_password" is set
				// to false.
				session.setAttribute("only_update_user_password", false);

				// The session id, when given, is added to CServer.passwordUpdatedSessionIds.
				if(sessionUuid != null)
						CServer.passwordUpdatedSessionIds.add(sessionUuid);
			}

			// The reply reflects the number of rows written, so a failed write is reported through
			// the same formatter.
			return ApiResponses.result(affectedRows);
		}
		else
		{
			// As in createUser, the reply lists as HTML items only the rules this password breaks.
			errorBuffer = new StringBuffer();

			errorBuffer.append("<ul>");

			if(!CTextUtils.doesTextHasMimumLength(password,
				AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber()))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_not_long_enough",
					"" + AppContext.applicationPropsAlt.getPasswordMinimumCharacterNumber())
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeUppercaseCharacter()
				&& !CTextUtils.doesTextHasUppercaseCharacters(password))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_uppercase_letters")
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeLowercaseCharacter()
				&& !CTextUtils.doesTextHasLowercaseCharacters(password))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_lowercase_letters")
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeSpecialCharacter()
				&& !CTextUtils.doesTextHasSpecialCharacters(password))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_special_characters")
					+ "</li>");
			}

			if(AppContext.applicationPropsAlt.isPasswordMustIncludeNumberCharacter()
				&& !CTextUtils.doesTextHasNumberCharacters(password))
			{
				errorBuffer.append("<li>"
					+ localization.getTerm("error.content.Password_must_contain_numbers") + "</li>");
			}

			errorBuffer.append("</ul>");

			return ApiResponses.error(
				localization.getTerm("error.content.Password_not_complex_enough")
				+ "<br/>" + errorBuffer);
		}
	}


	// *** panel_modif_prof ***
	public static String createProfile(HttpSession session, HttpServletRequest request, String profileName)
	{
		// Creates a profile from a JSON payload listing module and action numbers, after a
		// non-empty name and right 206.
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{COMMON        }  ",
			"Creating profile...");

		String paramCheckStr = ApiResponses.checkNotEmpty("profileName", profileName);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 206);
		if(rightsCheckStr != null) return rightsCheckStr;

		String payload = ApiResponses.readBody(request);

		JSONObject ccRoot = null;
		JSONArray ccDataArray;

		// rights are written as "modules:actions"
		StringBuffer rightsBuffer = new StringBuffer();
		try
		{
			// Example: {"modules":[1,2],"actions":[5]} becomes "1,2:5", and two empty arrays give
			// just ":". A missing key or a non-integer element throws JSONException, answered with
			// a parse error.
			ccRoot = new JSONObject(payload);

			ccDataArray = ccRoot.getJSONArray("modules");
			JSONArray ccActions = ccRoot.getJSONArray("actions");

			for(int i = 0; i < ccDataArray.length(); i++)
			{
				rightsBuffer.append("" + ccDataArray.getInt(i));
				if(i < ccDataArray.length() - 1)
					rightsBuffer.append(",");
			}

			rightsBuffer.append(":");
			for(int i = 0; i < ccActions.length(); i++)
			{
				rightsBuffer.append("" + ccActions.getInt(i));
				if(i < ccActions.length() - 1)
					rightsBuffer.append(",");
			}
		}
		catch(JSONException x)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
				"Error parsing the action rights json structure: " + payload + "!");

			return ApiResponses.error("Error parsing the rights structure of profile " + profileName + "!");
		}

		// The rights text is wrapped in RightsProfile, whose digest, version and empty-rights
		// checks each return their own fixed failure code.
		RightsProfile rights = new RightsProfile(profileName, rightsBuffer.toString());

		if(!rights.isDigestValid())
			return "{\"result\": \"failure\", \"message\": \"ERROR: Invalid_rights 101\"}";
		if(!rights.isVersionValid())
			return "{\"result\": \"failure\", \"message\": \"ERROR: Invalid_rights 103\"}";
		if("".equals(rights.getRights()))
			return "{\"result\": \"failure\", \"message\": \"ERROR: Invalid_rights 111\"}";

		// The profile is stored with the text of the RightsProfile, not the raw rights text; a
		// non-negative return is treated as the new profile id and is logged with the raw rights.
		int p = ServiceLocator.getAttachmentManager().insertUserProfile(profileName, rights.toString());

		if(p >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange("0", "" + p, CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "2",
				rightsBuffer.toString());
		}

		return ApiResponses.intResponse(p);
	}

	public static String updateProfile(HttpSession session, HttpServletRequest request, String profileId, String newName)
	{
		// Replaces a profile's name and rights; the old name and rights are read before the update
		// so the audit entries can show both.
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{COMMON        }  ",
			"Updating profile...");

		String paramCheckStr = ApiResponses.checkIdParameter("profileId", profileId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 206);
		if(rightsCheckStr != null) return rightsCheckStr;

		String oldProfileName = ServiceLocator.getSelectEngine().getProfileName(profileId);
		String oldProfileRights = ServiceLocator.getSelectEngine().getProfileRights(profileId);

		String payload = ApiResponses.readBody(request);

		JSONObject ccRoot = null;
		JSONArray ccDataArray;

		// rights are written as "modules:actions"
		StringBuffer rightsBuffer = new StringBuffer();
		try
		{
			// The payload is turned into rights text exactly as in createProfile.
			ccRoot = new JSONObject(payload);

			ccDataArray = ccRoot.getJSONArray("modules");
			JSONArray ccActions = ccRoot.getJSONArray("actions");

			for(int i = 0; i < ccDataArray.length(); i++)
			{
				rightsBuffer.append("" + ccDataArray.getInt(i));
				if(i < ccDataArray.length() - 1)
					rightsBuffer.append(",");
			}

			rightsBuffer.append(":");
			for(int i = 0; i < ccActions.length(); i++)
			{
				rightsBuffer.append("" + ccActions.getInt(i));
				if(i < ccActions.length() - 1)
					rightsBuffer.append(",");
			}
		}
		catch(JSONException x)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
				"Error parsing the action rights json structure: " + payload + "!");

			return ApiResponses.error("Error parsing the rights structure of profile " + profileId + "!");
		}

		// The same three RightsProfile checks apply, using the new name.
		RightsProfile rights = new RightsProfile(newName, rightsBuffer.toString());

		if(!rights.isDigestValid())
			return "{\"result\": \"failure\", \"message\": \"ERROR: Invalid_rights 101\"}";
		if(!rights.isVersionValid())
			return "{\"result\": \"failure\", \"message\": \"ERROR: Invalid_rights 103\"}";
		if("".equals(rights.getRights()))
			return "{\"result\": \"failure\", \"message\": \"ERROR: Invalid_rights 111\"}";

		int affectedRows = ServiceLocator.getThreadUtils().updateUserProfile(profileId, newName, rights.toString());

		// A return of 0 still counts as success, so the audit entries are written even when no row
		// changed.
		if(affectedRows >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			if(!oldProfileName.equals(newName))
			{
				ServiceLocator.getAttachmentManager().insertChange("0", "" + profileId, CCalendarUtils.calendarToString(calendar),
					"" + session.getAttribute("user_id"), "7",
					oldProfileName + " --> " + newName);
			}

			// The rights entry is written on every successful update, even when the rights are
			// unchanged.
			ServiceLocator.getAttachmentManager().insertChange("0", "" + profileId,
				CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "7",
				oldProfileRights + " --> " + rightsBuffer);
		}

		return ApiResponses.result(affectedRows);
	}

	// *** delete folder methods ***
	public static String moveUsersToFolder(HttpSession session, String userIds, String destParentFolderId)
	{
		// The ids arrive as one comma-separated string and each must pass the integer-list check
		// before any move.
		Vector<String> userIdVector = CConversionUtils.delimitedStringToStringVector(userIds, ",");
		String arrayStr = ApiResponses.checkIntegerList("userId", userIdVector);
		if(arrayStr != null) return arrayStr;

		String paramCheckStr = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 202);
		if(rightsCheckStr != null) return rightsCheckStr;

		int uid = -1;

		// Users are moved one by one; the first negative result stops the loop, and moves already
		// made stay in place.
		for(int i = 0; i < userIdVector.size(); i++)
		{
			int userId = Integer.parseInt(userIdVector.get(i));
			uid = ServiceLocator.getThreadUtils().moveUserToFolder("" + userId, destParentFolderId);
			if(uid < 0) return ApiResponses.result(uid);

			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			// Each moved user gets its own audit entry describing the destination folder.
			ServiceLocator.getAttachmentManager().insertChange("12", "" + userId, CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "90",
				ExportScope.describeItem((short)3, destParentFolderId));
		}

		// The reply carries the result of the last move.
		return ApiResponses.result(uid);
	}

	public static String deleteUsers(HttpSession session, String userIds)
	{
		// The ids are comma-separated and must pass the integer-list check, then right 231 is
		// required.
		Vector<String> userIdVector = CConversionUtils.delimitedStringToStringVector(userIds, ",");
		String arrayStr = ApiResponses.checkIntegerList("userIds", userIdVector);
		if(arrayStr != null) return arrayStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 231);
		if(rightsCheckStr != null) return rightsCheckStr;

		// the admin user (10) is never deleted
		if(userIdVector.contains("10"))
			userIdVector.remove("10");

		// Every remaining id is deleted in one call; on a non-negative result each gets a deletion
		// entry with an empty info list.
		int result = ServiceLocator.getSqlDeleteQueries().deleteUsers(userIdVector);
		if(result >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChangesWithInfos("12", userIdVector, new Vector(),
				CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"),
				"110");
		}

		return ApiResponses.result(result);
	}

	public static String deleteProfile(HttpSession session, String profileId)
	{
		// Deleting a profile needs a valid id and right 206, and profile 50 is refused.
		String paramCheckStr = ApiResponses.checkIdParameter("profileId", profileId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 206);
		if(rightsCheckStr != null) return rightsCheckStr;

		if(profileId.equals("50"))
			return ApiResponses.error("Deletion of the admin user profile is forbidden!");
		else
		{
			int result = ServiceLocator.getSqlDeleteQueries().deleteUserProfile(profileId);

			return ApiResponses.result(result);
		}
	}

	public static String getUserSessionInfo(HttpSession session)
	{
		// The session is handed to the select engine, which builds the reply from it.
		return ServiceLocator.getSelectEngine().getUserSessionInfo(session);
	}

	public static String getUserGroupListJson(HttpSession session)
	{
		// The user-group list is localized with the session's localization.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getUserGroupListXml((CLocalization)session.getAttribute("localization")));
	}

	// *** absence session utils

	public static String createAbsenceType(HttpSession session, HttpServletRequest request)
	{
		// Only user 10 may manage absence types; the concatenation turns a missing session user
		// into "null", which is refused like any other id.
		if(!(""+session.getAttribute("user_id")).equals("10"))
			return ApiResponses.forbidden(
				"Only the administrator can create absence types");

		String payload = ApiResponses.readBody(request);
		// The name is field 0 of the payload and is inserted without further checks; the reply
		// carries the returned id.
		String absenceTypeName = ApiResponses.getFieldValue(payload, 0);

		int uid = ServiceLocator.getAttachmentManager().insertAbsenceType(absenceTypeName);

		return ApiResponses.intResponse(uid);
	}

	public static String updateAbsenceType(HttpSession session, HttpServletRequest request, String absenceTypeId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("absenceTypeId", absenceTypeId);
		if(paramCheckStr != null) return paramCheckStr;

		// The id is checked before the administrator test, so a bad id is reported even to other
		// users.
		if(!(""+session.getAttribute("user_id")).equals("10"))
			return ApiResponses.forbidden(
				"Only the administrator can update absence types");

		String payload = ApiResponses.readBody(request);
		String absenceTypeName = ApiResponses.getFieldValue(payload, 0);

		// The new name is field 0 of the payload, as on creation.
		int uid = ServiceLocator.getThreadUtils().updateAbsenceTypeDetails(absenceTypeId, absenceTypeName);

		return ApiResponses.result(uid);
	}

	public static String deleteAbsenceType(HttpSession session, String absenceTypeId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("absenceTypeId", absenceTypeId);
		if(paramCheckStr != null) return paramCheckStr;

		if(!(""+session.getAttribute("user_id")).equals("10"))
			return ApiResponses.forbidden(
				"Only the administrator can delete absence types");

		// Deletion follows the same id check and administrator test as the update.
		int uid = ServiceLocator.getSqlDeleteQueries().deleteAbsenceType(absenceTypeId);

		return ApiResponses.result(uid);
	}

	/**
	 * Stores a new photo for a user when the container allows uploads, the id is valid, and the
	 * caller either holds right 1004 or is that user.
	 */
	public static String uploadUserPhoto(HttpSession session, HttpServletRequest request, String userId)
	{
		// servlet containers whose version starts with 1 or 2 do not support uploads
		if(CServer.lastMessage.startsWith("1") || CServer.lastMessage.startsWith("2"))
			return ApiResponses.error("Upload not supported by Servlet " + CServer.lastMessage + ". Please update your Servlet container (with at least tomcat 7).");

		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// a user may always change his own photo
		String rightsCheckStr = ApiResponses.checkRight(session, 1004);
		// The right check is skipped for one's own photo: the session's user id is compared with
		// the requested id as text.
		if(rightsCheckStr != null && !session.getAttribute("user_id").equals(userId))
			return rightsCheckStr;

		int uid = -1;
		try
		{
			// Any exception from the upload becomes an error reply, and a negative result is
			// reported as its own error.
			uid = ServiceLocator.getThreadUtils().uploadUserPhoto(session, request, userId);
		}
		catch(Exception e)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[disp attach   ]  ",
				"couldn't upload attachment");
			return ApiResponses.error("Couldn't update photo!");
		}

		if(uid < 0)
			return ApiResponses.error("Update photo returned an error!");
		else
			return ApiResponses.successResponse();
	}

	public static String deleteUserPhoto(HttpSession session, String userId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// Same right-or-self rule as the upload.
		String rightsCheckStr = ApiResponses.checkRight(session, 1004);
		if(rightsCheckStr != null && !session.getAttribute("user_id").equals(userId))
			return rightsCheckStr;

		int uid = -1;
		try
		{
			// Any exception from the deletion becomes an error reply, and a negative result is
			// reported separately.
			uid = ServiceLocator.getThreadUtils().deleteUserPhoto(userId);
		}
		catch(Exception e)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[disp attach   ]  ",
				"couldn't delete photo!");
			return ApiResponses.error("Couldn't delete photo!");
		}

		if(uid < 0)
			return ApiResponses.error("Delete photo returned an error!");
		else
			return ApiResponses.successResponse();
	}

	public static String downloadUserPhoto(HttpSession session, HttpServletResponse response, String userId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		// note that there is no right check on photo access

		int uid = -1;
		try
		{
			// The servlet response is handed to the select engine together with the id; a JSON
			// reply is still returned afterwards, reporting success or the error.
			uid = ServiceLocator.getSelectEngine().downloadUserPhoto(response, userId);
		}
		catch(Exception e)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[disp attach   ]  ",
				"couldn't download photo!");
			return ApiResponses.error("Couldn't download photo!");
		}

		if(uid < 0)
			return ApiResponses.error("Download photo returned an error!");
		else
			return ApiResponses.successResponse();
	}

	public static String createUserGroup(HttpSession session, HttpServletRequest request, String parentFolderId)
	{
		// Creates a team after a valid parent folder id and right 220.
		String paramCheckStr = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 220);
		if(rightsCheckStr != null) return rightsCheckStr;

		CLocalization localization = (CLocalization)session.getAttribute("localization");
		String payload = ApiResponses.readBody(request);
		// The name is field 0 of the payload; an empty name and a name already used in
		// table_usergroup are both refused.
		String userGroupName = ApiResponses.getFieldValue(payload, 0);

		// check empty fields
		if(userGroupName.length() == 0)
				return ApiResponses.error(localization.getTerm("error.content.Empty_name"));

		// check existing team name
		if(ServiceLocator.getSelectEngine().countItemsWithValue("table_usergroup", "usergroup_name", userGroupName) > 0)
			return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));

		// A positive result is the new team id, which is logged under node type 33 and returned
		// with the parent folder id.
		int teamId = ServiceLocator.getAttachmentManager().insertUserGroup(parentFolderId, userGroupName);
		if(teamId > 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange("33", "" + teamId, CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "1",
				ExportScope.describeItem((short)33, teamId) + " "
					+ userGroupName);

			return "{\"result\":\"success\",\"id\":" + teamId + ",\"parentFolderId\":" + parentFolderId + "}";
		}
		else
			return ApiResponses.genericErrorResponse();
	}

	public static String addUserRole(HttpSession session, String userIds, String userProfileId, String userGroupId)
	{
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{COMMON        }  ",
			"inserting roles for users " + userIds + "...");

		// The third argument of checkIntegerList differs from the other list checks in this file.
		Vector<String> userIdVector = CConversionUtils.delimitedStringToStringVector(userIds, ",");
		String arrayStr = ApiResponses.checkIntegerList("userIds", userIdVector, false);
		if(arrayStr != null) return arrayStr;

		String profileCheckStr = ApiResponses.checkIdParameter("userProfileId", userProfileId);
		if(profileCheckStr != null) return profileCheckStr;

		String groupCheckStr = ApiResponses.checkIdParameter("userGroupId", userGroupId);
		if(groupCheckStr != null) return groupCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 206);
		if(rightsCheckStr != null) return rightsCheckStr;

		// Roles are inserted for every listed user in one call; on a non-negative result one audit
		// entry per user records the profile and team.
		int result = ServiceLocator.getAttachmentManager().insertUserRoles(userIdVector, userProfileId, userGroupId);
		if(result >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChanges("12", userIdVector,
				CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"),
				"2",
				"User role with profile " + userProfileId + " on team " + userGroupId);
		}

		return ApiResponses.intResponse(result);
	}

	public static String deleteUserRole(HttpSession session, String userId, String userProfileId, String userGroupId)
	{
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{COMMON        }  ",
			"deleting user role...");

		// All three ids must be valid and right 206 held before the role is removed.
		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		String profileCheckStr = ApiResponses.checkIdParameter("userProfileId", userProfileId);
		if(profileCheckStr != null) return profileCheckStr;

		String groupCheckStr = ApiResponses.checkIdParameter("userGroupId", userGroupId);
		if(groupCheckStr != null) return groupCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 206);
		if(rightsCheckStr != null) return rightsCheckStr;

		// The audit entry uses the returned result as its item id and names the user, profile and
		// team in its text.
		int result = ServiceLocator.getSqlDeleteQueries().deleteUserRoleForProfile(userId, userProfileId, userGroupId);
		if(result >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange("0", "" + result, CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "7",
				"User " + userId + " role " + userProfileId + " on team " + userGroupId + " deleted");
		}

		return ApiResponses.intResponse(result);
	}

	public static String deleteUserRoles(HttpSession session, String userId)
	{
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "{COMMON        }  ",
			"deleting user roles...");

		String paramCheckStr = ApiResponses.checkIdParameter("userId", userId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 206);
		if(rightsCheckStr != null) return rightsCheckStr;

		// Removes every role of one user; the audit entry again uses the returned result as its
		// item id.
		int result = ServiceLocator.getSqlDeleteQueries().deleteUserRoles(userId);
		if(result >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange("0", "" + result, CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "7",
				"User " + userId + " roles all deleted");
		}

		return ApiResponses.intResponse(result);
	}


	public static String updateUserGroup(HttpSession session, HttpServletRequest request)
	{
		// Renames a team: right 221 first, then the id from field 0 of the payload and the new
		// name from field 1.
		String rightsCheckStr = ApiResponses.checkRight(session, 221);
		if(rightsCheckStr != null) return rightsCheckStr;

		CLocalization localization = (CLocalization)session.getAttribute("localization");

		String payload = ApiResponses.readBody(request);

		// user group id
		int userGroupId = ApiResponses.getIntFieldValue(payload, 0);
		if(userGroupId < 0)
			return ApiResponses.error("Couldn't retrieve user id");

		// The old name is read from the same form the client edits, so both use the same field
		// positions.
		String oldDetails = getUserGroupDetailJson(session, "" + userGroupId);

		if(ApiResponses.parseNamesAndValues(oldDetails) == null)
			return ApiResponses.error("Wrong format in old names and values");

		if(ApiResponses.parseNamesAndValues(payload) == null)
			return ApiResponses.error("Wrong format in new names and values");

		String oldName = ApiResponses.getFieldValue(oldDetails, 1);
		String newName = ApiResponses.getFieldValue(payload, 1);

		// The new name may match the team's own current name, but not that of any other team.
		if(ServiceLocator.getSelectEngine().countOtherItemsWithValue("table_usergroup", "usergroup_name", newName, "usergroup_id", "" + userGroupId) > 0)
			return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));

		Calendar calendar = CCalendarUtils.getTimezonedInstance();

		int result = ServiceLocator.getThreadUtils().updateUserGroupName("" + userGroupId, newName);

		if(result <= 0)
			return ApiResponses.genericErrorResponse();

		// A change of letter case alone is written to the database but not logged.
		if(!oldName.equalsIgnoreCase(newName))
		{
			ServiceLocator.getAttachmentManager().insertChange("33", "" + userGroupId, CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"), "15",
				oldName + " --> " + newName);
		}

		return ApiResponses.result(result);
	}

	/**
	 * Replaces a team's folder access with the positive ids of the JSON array sent, deriving the
	 * matching companies and categories from those folders, then invalidates the team's cached
	 * trees.
	 */
	public static String updateUserGroupAccessRights(HttpSession session, HttpServletRequest request, String userGroupId)
	{
		String paramCheckStr = ApiResponses.checkIdParameter("userGroupId", userGroupId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 223);
		if(rightsCheckStr != null) return rightsCheckStr;

		// payload is a json array of ints...
		String payload = ApiResponses.readBody(request);

		JSONArray ccDataArray;

		try
		{
			ccDataArray = new JSONArray(payload);

			Vector ids = new Vector();

			// only positive ids are kept
			for(int i = 0; i < ccDataArray.length(); i++)
			{
				// getInt throws JSONException on a non-integer element, which is answered with a
				// parse error. Example: [4, 0, -2, 7] keeps folders 4 and 7.
				int id = ccDataArray.getInt(i);

				if(id > 0)
					ids.add(Integer.valueOf(id));
			}

			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"\noriginal list = " + ids + "\n");

			// Companies and categories are looked up from the kept folder ids and read back as
			// integer lists.
			Vector companyIds = CConversionUtils.xmlListToIntegerVector(
				ServiceLocator.getSelectEngine().getCompaniesXml(ids), "id", 10);

			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"companyIds = " + companyIds);

			Vector categoryIds = CConversionUtils.xmlListToIntegerVector(
				ServiceLocator.getSelectEngine().getCategoriesXml(ids), "id", 2);

			CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ",
				"categoryIds = " + categoryIds);

			// Each replacement must report exactly one row per id; the first mismatch returns an
			// error, and replacements already made stay in place.
			int result = ServiceLocator.getAttachmentManager().replaceCompanies(companyIds, userGroupId);
			if(result != companyIds.size())
				return ApiResponses.error("Error affecting companies access rights");

			result = ServiceLocator.getAttachmentManager().replaceCategories(categoryIds, userGroupId);
			if(result != categoryIds.size())
				return ApiResponses.error("Error affecting categories access rights");

			result = ServiceLocator.getAttachmentManager().replaceUserGroupFolders(ids, userGroupId);
			if(result != ids.size())
				return ApiResponses.error("Error affecting folder access rights");

			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			// The access change is logged once for the whole team.
			ServiceLocator.getAttachmentManager().insertChange("33", userGroupId, CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"),
				"26",
				"");

			// force tree cache deletion for modified team
			AuthSessionUtils.deleteTreeCachesForTeam2(userGroupId);

			// record the access rights change time for modified team
			AuthSessionUtils.updateLastAccessRightsChangeForTeam2(userGroupId, CCalendarUtils.getCurrentTimeMillisUTC());
		}
		catch(JSONException x)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
				"Error parsing the access rights json structure: " + payload + "!");

			return ApiResponses.error("Error parsing the rights structure of team " + userGroupId + "!");
		}

		return ApiResponses.successResponse();
	}



	public static String updateFolderAccessRights(HttpSession session, HttpServletRequest request, String userGroupId, String connectorIndex)
	{
		// Unlike getFolderTreeForConnector, the connector index is required here and is used as an
		// index into AppContext.requirementConnectorTypes.
		String paramCheckStr = ApiResponses.checkIdParameter("userGroupId", userGroupId);
		if(paramCheckStr != null) return paramCheckStr;

		String connectorCheckStr = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);
		if(connectorCheckStr != null) return connectorCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 223);
		if(rightsCheckStr != null) return rightsCheckStr;

		// payload is a json array of ints...
		String payload = ApiResponses.readBody(request);
		short connectorType = Short.parseShort(connectorIndex);

		// Connector types marked 1 or 2 in that table are refused; any other value may go on.
		if(AppContext.requirementConnectorTypes[connectorType] == 1 ||
			AppContext.requirementConnectorTypes[connectorType] == 2)
			return ApiResponses.error("this method is reserved for external requirement connectors");

		try
		{
			// Every integer of the array is kept, including zero and negative values.
			JSONArray ccDataArray = new JSONArray(payload);
			Vector ids = new Vector();

			for(int i = 0; i < ccDataArray.length(); i++)
			{
				int id = ccDataArray.getInt(i);
				ids.add(Integer.valueOf(id));
			}

			// The connector index text is passed on with the ids; the reply is an error unless one
			// row per id is reported.
			int result = ServiceLocator.getAttachmentManager().replaceRequirementExternalFolders(ids, userGroupId, connectorIndex);
			if(result != ids.size())
				return ApiResponses.error("Error affecting folder access rights");

			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange("33", userGroupId, CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"),
				"26",
				"");
		}
		catch(JSONException x)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
				"Error parsing the access rights json structure: " + payload + "!");

			return ApiResponses.error("Error parsing the rights structure of team " + userGroupId + "!");
		}

		return ApiResponses.successResponse();
	}

	public static String updateBugConnectorAccessRights(HttpSession session, HttpServletRequest request, String userGroupId, String connectorIndex)
	{
		// Same flow as updateFolderAccessRights, with AppContext.bugTrackingConnectorTypes as the
		// table that refuses types 1 and 2.
		String paramCheckStr = ApiResponses.checkIdParameter("userGroupId", userGroupId);
		if(paramCheckStr != null) return paramCheckStr;

		String connectorCheckStr = ApiResponses.checkIdParameter("connectorIndex", connectorIndex);
		if(connectorCheckStr != null) return connectorCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 223);
		if(rightsCheckStr != null) return rightsCheckStr;

		// payload is a json array of ints...
		String payload = ApiResponses.readBody(request);
		short connectorType = Short.parseShort(connectorIndex);

		if(AppContext.bugTrackingConnectorTypes[connectorType] == 1 ||
			AppContext.bugTrackingConnectorTypes[connectorType] == 2)
			return ApiResponses.error("this method is reserved for external bug connectors");

		try
		{
			// Every integer of the array is kept, without the positive filter used for team
			// folders.
			JSONArray ccDataArray = new JSONArray(payload);
			Vector ids = new Vector();

			for(int i = 0; i < ccDataArray.length(); i++)
			{
				int id = ccDataArray.getInt(i);
				ids.add(Integer.valueOf(id));
			}

			// The connector index text is passed on with the ids; the reply is an error unless one
			// row per id is reported.
			int result = ServiceLocator.getAttachmentManager().replaceBugExternalFolders(ids, userGroupId, connectorIndex);
			if(result != ids.size())
				return ApiResponses.error("Error affecting folder access rights");

			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChange("33",
				userGroupId,
				CCalendarUtils.calendarToString(calendar),
				(String)session.getAttribute("user_id"),
				"26",
				"");
		}
		catch(JSONException x)
		{
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "{STANDARD      }  ",
				"Error parsing the access rights json structure: " + payload + "!");

			return ApiResponses.error("Error parsing the rights structure of team " + userGroupId + "!");
		}

		return ApiResponses.successResponse();
	}

	public static String setFilteredTeamIds(HttpSession session, String usergroupId)
	{
		// The ids arrive as one comma-separated string and are checked before being stored.
		Vector<String> userGroupIdVector = CConversionUtils.delimitedStringToStringVector(usergroupId, ",");
		String arrayStr = ApiResponses.checkIntegerList("usergroupId", userGroupIdVector, true);
		if(arrayStr != null) return arrayStr;

		// The ids are stored as integers because isCacheStale reads the first element as an
		// Integer; no rights check applies, since this only changes the calling session.
		session.setAttribute("filtered_team_ids", CConversionUtils.vectorStringToVectorInt(userGroupIdVector));

		return ApiResponses.successResponse();
	}

	public static String addUserGroupFolderAccess(HttpSession session, String userGroupIds, String destParentFolderId)
	{
		// Groups are moved one by one after the id list, the destination folder and right 220 are
		// checked.
		Vector<String> userGroupIdVector = CConversionUtils.delimitedStringToStringVector(userGroupIds, ",");
		String arrayStr = ApiResponses.checkIntegerList("userGroupId", userGroupIdVector);
		if(arrayStr != null) return arrayStr;

		String paramCheckStr = ApiResponses.checkIdParameter("destParentFolderId", destParentFolderId);
		if(paramCheckStr != null) return paramCheckStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 220);
		if(rightsCheckStr != null) return rightsCheckStr;

		int uid = -1;

		for(int i = 0; i < userGroupIdVector.size(); i++)
		{
			int userGroupId = Integer.parseInt(userGroupIdVector.get(i));

			// The first negative result stops the loop, and groups already moved stay in place.
			uid = ServiceLocator.getThreadUtils().moveUserGroupToFolder("" + userGroupId, destParentFolderId);
			if(uid < 0)
			return ApiResponses.result(uid);

			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			// Each moved group gets its own audit entry describing the destination folder; the
			// reply carries the last result.
			ServiceLocator.getAttachmentManager().insertChange("33", "" + userGroupId, CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"), "90",
				ExportScope.describeItem((short)3, destParentFolderId));
		}

		return ApiResponses.result(uid);
	}

	public static String deleteUserGroups(HttpSession session, String userGroupIds)
	{
		Vector<String> userGroupIdVector = CConversionUtils.delimitedStringToStringVector(userGroupIds, ",");
		// The ids are comma-separated and must pass the integer-list check, then right 233 is
		// required.
		String arrayStr = ApiResponses.checkIntegerList("userGroupIds", userGroupIdVector);
		if(arrayStr != null) return arrayStr;

		String rightsCheckStr = ApiResponses.checkRight(session, 233);
		if(rightsCheckStr != null) return rightsCheckStr;

		// user group 10 is never deleted
		if(userGroupIdVector.contains("10"))
			userGroupIdVector.remove("10");

		// Every remaining group is deleted in one call; on a non-negative result each gets a
		// deletion entry with an empty info list.
		int result = ServiceLocator.getSqlDeleteQueries().deleteUserGroups(userGroupIdVector);
		if(result >= 0)
		{
			Calendar calendar = CCalendarUtils.getTimezonedInstance();

			ServiceLocator.getAttachmentManager().insertChangesWithInfos("33", userGroupIdVector, new Vector(),
				CCalendarUtils.calendarToString(calendar),
				"" + session.getAttribute("user_id"),
				"110");
		}

		return ApiResponses.result(result);
	}
}
