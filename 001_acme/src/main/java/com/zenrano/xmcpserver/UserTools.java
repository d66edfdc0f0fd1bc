/*
 * Exposes user and team lookups, plus user creation, as MCP tools: registerTools appends their
 * schemas to a shared array and callTool routes a call by name to one private handler. Handlers
 * read their arguments through McpToolHelper and return an error result for a missing or empty
 * required value. Otherwise they delegate to GherkinConverter, or to AuthSessionUtils for the
 * caller's own rights, and wrap the answer with McpToolHelper.toResult. Three tools take no
 * arguments and depend on the session alone. Only createUser needs the servlet request, which
 * carries its form body.
 */
package com.zenrano.xmcpserver;

import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xapiserver.GherkinConverter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** Defines and dispatches the user and team MCP tools. */
public class UserTools
{
  /**
   * Tools without parameters get a fresh empty JSONObject as their schema and a null required
   * list.
   */
  public static void registerTools(JSONArray tools)
  {
    tools.put(McpToolHelper.toolDefinition("zenrano_get_users_tree", "Get the full tree of Verigrid users and teams, scoped by the caller's own visibility rights.", new JSONObject(), null));

    JSONObject userIdProperty = new JSONObject();
    userIdProperty.put("userId", McpToolHelper.stringProperty("Numeric Verigrid user ID."));
    // The same userIdProperty object is reused for zenrano_get_user_teams. A change to it changes
    // both tool schemas.
    tools.put(McpToolHelper.toolDefinition("zenrano_get_user_details", "Fetch a Verigrid user's profile details (name, teams, rights) by numeric user ID. Results are scoped by the calling user's own visibility rights, same as the web UI.", userIdProperty, new String[]{"userId"}));

    JSONObject profileProperty = new JSONObject();
    // userId is optional here and only teamId is required. getUserProfile passes a null or empty
    // userId straight through to GherkinConverter.getUserTeamAccess.
    profileProperty.put("userId", McpToolHelper.stringProperty("Numeric Verigrid user ID. Defaults to the calling (session) user when omitted."));
    profileProperty.put("teamId", McpToolHelper.stringProperty("Numeric Verigrid team ID to get the user's profile/action-rights for."));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_user_profile", "Get a user's action-rights profile for a given team.", profileProperty, new String[]{"teamId"}));

    tools.put(McpToolHelper.toolDefinition("zenrano_get_user_teams", "Get the list of teams a given user belongs to.", userIdProperty, new String[]{"userId"}));

    tools.put(McpToolHelper.toolDefinition("zenrano_get_user_action_rights", "Get the calling (session) user's own action rights.", new JSONObject(), null));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_user_access_rights", "Get the calling (session) user's own folder/company/category access rights.", new JSONObject(), null));

    // teamIdProperty is shared by the three team tools, so a change here alters all three schemas.
    JSONObject teamIdProperty = new JSONObject();
    teamIdProperty.put("teamId", McpToolHelper.stringProperty("Numeric Verigrid team ID."));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_team_details", "Fetch a Verigrid team's details (name, description) by numeric team ID.", teamIdProperty, new String[]{"teamId"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_team_users", "Get the flat list of users belonging to a given team.", teamIdProperty, new String[]{"teamId"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_team_access_rights", "Get a team's folder access rights.", teamIdProperty, new String[]{"teamId"}));

    // Five of these eight properties are required; of the optional three, createUser gives only
    // userEnabled a default.
    JSONObject createProperties = new JSONObject();
    createProperties.put("parentFolderId", McpToolHelper.stringProperty("Numeric ID of the parent folder to create the user under."));
    createProperties.put("userName", McpToolHelper.stringProperty("Login name for the new user."));
    createProperties.put("clearPassword", McpToolHelper.stringProperty("Initial clear-text password for the new user; must satisfy this server's configured password-complexity rules."));
    createProperties.put("preferredLanguage", McpToolHelper.stringProperty("Optional preferred UI language label (e.g. \"English\", \"French\") matching one of this server's configured languages."));
    createProperties.put("userEmail", McpToolHelper.stringProperty("Optional email address."));
    createProperties.put("userEnabled", McpToolHelper.booleanProperty("Whether the new user account is enabled (subject to this server's license seat limit). Default true."));
    createProperties.put("countryName", McpToolHelper.stringProperty("Country name matching one of this server's configured country names (e.g. \"France\", \"United States\") - see zenrano_get_user_details on an existing user for the exact list of choices. Required: the target method looks this up in a name->id table with no null-guard, and an unmatched/omitted name breaks the underlying insert."));
    createProperties.put("userTitleName", McpToolHelper.stringProperty("Job-title/position name matching one of this server's configured position names (e.g. \"Developer\", \"Project Manager\") - see zenrano_get_user_details on an existing user for the exact list of choices. Required: the target method looks this up in a name->id table with no null-guard, and an unmatched/omitted name breaks the underlying insert."));
    tools.put(McpToolHelper.toolDefinition("zenrano_create_user", "Create a new Verigrid user. Note: every newly created user is automatically added to the built-in Administrator profile and administrators team (a hardcoded server-side side effect, not configurable through this tool).", createProperties, new String[]{"parentFolderId", "userName", "clearPassword", "countryName", "userTitleName"}));
  }

  /** Dispatches a user-domain tool call by name; returns null for an unknown tool name. */
  public static JSONObject callTool(HttpSession session, HttpServletRequest request, String toolName, JSONObject arguments)
  {
    // A null toolName equals none of the literals and ends at return null; createUser is the only
    // branch given the request.
    if ("zenrano_get_users_tree".equals(toolName))
      return getUsersTree(session);
    if ("zenrano_get_user_details".equals(toolName))
      return getUserDetails(session, arguments);
    if ("zenrano_get_user_profile".equals(toolName))
      return getUserProfile(session, arguments);
    if ("zenrano_get_user_teams".equals(toolName))
      return getUserTeams(session, arguments);
    if ("zenrano_get_user_action_rights".equals(toolName))
      return getUserActionRights(session);
    if ("zenrano_get_user_access_rights".equals(toolName))
      return getUserAccessRights(session);
    if ("zenrano_get_team_details".equals(toolName))
      return getTeamDetails(session, arguments);
    if ("zenrano_get_team_users".equals(toolName))
      return getTeamUsers(session, arguments);
    if ("zenrano_get_team_access_rights".equals(toolName))
      return getTeamAccessRights(session, arguments);
    if ("zenrano_create_user".equals(toolName))
      return createUser(session, request, arguments);
    return null;
  }

  private static JSONObject getUsersTree(HttpSession session)
  {
    // Casting each null to String selects the getUserTreeCached overload that takes two Strings;
    // no filter values are passed.
    return McpToolHelper.toResult(GherkinConverter.getUserTreeCached(session, (String) null, (String) null));
  }

  private static JSONObject getUserDetails(HttpSession session, JSONObject arguments)
  {
    String userId = McpToolHelper.getString(arguments, "userId");
    if (userId == null || userId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: userId");
    return McpToolHelper.toResult(GherkinConverter.getUserDetailJson(session, userId));
  }

  private static JSONObject getUserProfile(HttpSession session, JSONObject arguments)
  {
    String targetUserId = McpToolHelper.getString(arguments, "userId");
    String teamId = McpToolHelper.getString(arguments, "teamId");
    if (teamId == null || teamId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: teamId");
    return McpToolHelper.toResult(GherkinConverter.getUserTeamAccess(session, targetUserId, teamId));
  }

  private static JSONObject getUserTeams(HttpSession session, JSONObject arguments)
  {
    String userId = McpToolHelper.getString(arguments, "userId");
    if (userId == null || userId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: userId");
    return McpToolHelper.toResult(GherkinConverter.getUserGroupsOfUserJson(session, userId));
  }

  private static JSONObject getUserActionRights(HttpSession session)
  {
    // No arguments are read; the session alone selects whose action rights are returned.
    return McpToolHelper.toResult(AuthSessionUtils.getCurrentUserActionRights(session));
  }

  private static JSONObject getUserAccessRights(HttpSession session)
  {
    // Like the action-rights handler, this reads nothing but the session.
    return McpToolHelper.toResult(AuthSessionUtils.getAccessRightsJson(session));
  }

  private static JSONObject getTeamDetails(HttpSession session, JSONObject arguments)
  {
    String teamId = McpToolHelper.getString(arguments, "teamId");
    if (teamId == null || teamId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: teamId");
    // Team details, users and access rights are all keyed by the same teamId string, checked the
    // same way before each call.
    return McpToolHelper.toResult(GherkinConverter.getUserGroupDetailJson(session, teamId));
  }

  private static JSONObject getTeamUsers(HttpSession session, JSONObject arguments)
  {
    String teamId = McpToolHelper.getString(arguments, "teamId");
    if (teamId == null || teamId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: teamId");
    // The team's user list comes from getUserGroupTreeJson.
    return McpToolHelper.toResult(GherkinConverter.getUserGroupTreeJson(session, teamId));
  }

  private static JSONObject getTeamAccessRights(HttpSession session, JSONObject arguments)
  {
    String teamId = McpToolHelper.getString(arguments, "teamId");
    if (teamId == null || teamId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: teamId");
    return McpToolHelper.toResult(GherkinConverter.getFolderTreeForUserGroup(session, teamId));
  }

  private static JSONObject createUser(HttpSession session, HttpServletRequest request, JSONObject arguments)
  {
    // The five required arguments are checked in the order below, so the error names only the
    // first one missing. For example, a call lacking both userName and countryName reports
    // userName.
    String parentFolderId = McpToolHelper.getString(arguments, "parentFolderId");
    if (parentFolderId == null || parentFolderId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: parentFolderId");

    String userName = McpToolHelper.getString(arguments, "userName");
    if (userName == null || userName.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: userName");

    String clearPassword = McpToolHelper.getString(arguments, "clearPassword");
    if (clearPassword == null || clearPassword.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: clearPassword");

    String countryName = McpToolHelper.getString(arguments, "countryName");
    if (countryName == null || countryName.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: countryName");

    String userTitleName = McpToolHelper.getString(arguments, "userTitleName");
    if (userTitleName == null || userTitleName.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: userTitleName");

    // Both are optional and may stay null; they are still placed in the form.
    String preferredLanguage = McpToolHelper.getString(arguments, "preferredLanguage");
    String userEmail = McpToolHelper.getString(arguments, "userEmail");
    // An omitted userEnabled becomes true. When present, optBoolean accepts a boolean or a
    // "true"/"false" string and falls back to true for anything else. For example, {"userEnabled":
    // false} gives false, and form item 4 becomes "0".
    boolean userEnabled = arguments.has("userEnabled") ? arguments.optBoolean("userEnabled", true) : true;

    // Form data equivalent to the web UI's user-creation form
    FormBuilder formData = new FormBuilder().addTextItem(0, userName).addTextItem(1, clearPassword).addTextItem(2, preferredLanguage).addTextItem(3, userEmail).addTextItem(4, userEnabled ? "1" : "0").addTextItem(5, countryName).addTextItem(9, userTitleName);
    // The form is serialised to JSON and attached to the request with withBody, then passed with
    // parentFolderId to GherkinConverter.createUser.
    return McpToolHelper.toResult(GherkinConverter.createUser(session, McpToolHelper.withBody(request, formData.toJson()), parentFolderId));
  }

}
