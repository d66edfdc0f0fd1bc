/*
 * Exposes bug-tracker operations as named tools: registerTools appends one JSON definition per
 * tool to a shared array, and dispatch maps an incoming tool name to a private handler. Each
 * handler reads its arguments through McpToolHelper, rejects a missing or empty required id with
 * an error result, calls the matching BugTrackingApi method with the caller's HttpSession, and
 * wraps the returned string with McpToolHelper.toResult. Only bug creation also needs the
 * HttpServletRequest, because its field values go to the API as a form body attached to that
 * request. A tool works only if the name it is registered under matches the string dispatch
 * compares against.
 */
package com.zenrano.xmcpserver;

import com.zenrano.xapiserver.BugTrackingApi;
import com.zenrano.xcommon.CLocalization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; nothing is kept between calls, so per-user scope comes
 * entirely from the session passed to each handler.
 */
public class BugToolHandler
{
   /**
    * Appends eleven tool definitions to the given array in a fixed order; each bare brace block
    * scopes its own schema variable so the same name can be reused without clashes.
    */
   public static void registerTools(JSONArray tools)
   {
      {
         // Schema property map for the tree tool; both of its properties are optional.
         final JSONObject schema = new JSONObject();
         schema.put("treeFilter", McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned bugs tree."));
         schema.put("onlyIntegrated", McpToolHelper.booleanProperty(
            "Only include bugs from the integrated (internal) bug tracker, excluding external bug-tracking connectors (Jira, Mantis, ...). Default false."));
         // The null required-list means no argument must be present for this tool.
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bugs_tree",
            "Get the tree of bugs/defects, scoped by the caller's own visibility rights.",
            schema,
            null));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         // Read back with McpToolHelper.getBooleanString and a false default, so an omitted value
         // behaves like false.
         schema.put("frozen", McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
         // Declared as a string property and forwarded to the API unparsed, so the handler never
         // checks its range.
         schema.put("connectorIndex",
            McpToolHelper.stringProperty("Optional zero-based bug-tracking-connector index (integrated tracker plus any configured external ones such as Jira or Mantis). Defaults to the first configured connector when omitted."));
         // Only bugId is listed as required; frozen and connectorIndex may be left out.
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_details",
            "Fetch a bug/defect's full details by numeric bug ID.",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_assigned_to",
            "Get the user(s) a bug is assigned to (integrated tracker only).",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_found_in",
            "Get the version(s) a bug was found in (integrated tracker only).",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_fixed_in",
            "Get the version(s) a bug was fixed in (integrated tracker only).",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         schema.put("connectorIndex",
            McpToolHelper.stringProperty("Optional zero-based bug-tracking-connector index (integrated tracker plus any configured external ones such as Jira or Mantis). Defaults to the first configured connector when omitted."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_linked_requirements",
            "Get the requirements linked to a bug.",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         schema.put("connectorIndex",
            McpToolHelper.stringProperty("Optional zero-based bug-tracking-connector index (integrated tracker plus any configured external ones such as Jira or Mantis). Defaults to the first configured connector when omitted."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_linked_specifications",
            "Get the specifications linked to a bug.",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         // One string carrying several ids, e.g. "12,15,40"; the handler passes it on whole
         // without splitting it.
         schema.put("bugIds", McpToolHelper.stringProperty("Comma-separated list of numeric bug/defect IDs."));
         schema.put("connectorIndex",
            McpToolHelper.stringProperty("Optional zero-based bug-tracking-connector index (integrated tracker plus any configured external ones such as Jira or Mantis). Defaults to the first configured connector when omitted."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_linked_tests",
            "Get the tests linked to one or more bugs.",
            schema,
            new String[]
            {
               "bugIds"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         schema.put("connectorIndex",
            McpToolHelper.stringProperty("Optional zero-based bug-tracking-connector index (integrated tracker plus any configured external ones such as Jira or Mantis). Defaults to the first configured connector when omitted."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_linked_sessions",
            "Get the campaign execution sessions linked to a bug.",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         schema.put("bugId", McpToolHelper.stringProperty("Numeric bug/defect ID."));
         tools.put(McpToolHelper.toolDefinition("zenrano_get_bug_changes",
            "Get the change/audit history log for a bug.",
            schema,
            new String[]
            {
               "bugId"
            }));
      }
      {
         final JSONObject schema = new JSONObject();
         // This and name are the only required fields; every other property in this schema is
         // optional.
         schema.put("parentFolderId", McpToolHelper.stringProperty("Numeric ID of the parent folder to create the bug under."));
         schema.put("name", McpToolHelper.stringProperty("Bug/defect title."));
         schema.put("description", McpToolHelper.stringProperty("Optional bug description (HTML allowed)."));
         schema.put("stepToReproduce", McpToolHelper.stringProperty("Optional steps-to-reproduce text (HTML allowed)."));
         // Matched case-insensitively in createBug, so "RANDOM" and "Random" both select the
         // Random label.
         schema.put("reproducibility", McpToolHelper.stringProperty("Optional reproducibility: \"always\", \"random\", or \"once\". Default \"always\"."));
         schema.put("platform",
            McpToolHelper.stringProperty("Optional platform name matching one of this server's configured platform names. Unmatched or omitted values fall back to \"Unknown\"."));
         schema.put("os",
            McpToolHelper.stringProperty("Optional OS name matching one of this server's configured OS names. Unmatched or omitted values fall back to \"Unknown\"."));
         // Advertised as a string property but read with McpToolHelper.getInt, which supplies the
         // default 10 when the argument is omitted.
         schema.put("status",
            McpToolHelper.stringProperty("Optional numeric status: 10=New, 20=Assigned, 30=Acknowledged, 40=Resolved, 50=Closed. Default 10."));
         schema.put("severity",
            McpToolHelper.stringProperty("Optional numeric severity: 10=Blocking, 20=Major, 30=Minor, 40=Cosmetic, 50=Enhancement. Default 20."));
         schema.put("priority", McpToolHelper.stringProperty("Optional numeric priority: 10=High, 20=Normal, 30=Low. Default 20."));
         // Like foundInIds and followerIds, this comma-separated list is forwarded as one raw
         // string.
         schema.put("assignedToIds",
            McpToolHelper.stringProperty("Optional comma-separated list of numeric user IDs to assign the bug to. Defaults to the calling (session) user."));
         schema.put("foundInIds", McpToolHelper.stringProperty("Optional comma-separated list of numeric SUT IDs the bug was found in."));
         schema.put("followerIds", McpToolHelper.stringProperty("Optional comma-separated list of numeric user IDs to CC as followers."));
         // The required array lists parentFolderId before name, the same order in which createBug
         // checks them.
         tools.put(McpToolHelper.toolDefinition("zenrano_create_bug",
            "Create a new bug/defect on the integrated (internal) bug tracker.",
            schema,
            new String[]
            {
               "parentFolderId", "name"
            }));
      }
   }

   /**
    * Dispatches a bug-tool call. Returns null when {@code toolName} is not a bug tool.
    */
   public static JSONObject dispatch(HttpSession session, HttpServletRequest request, String toolName, JSONObject args)
   {
      // Each name here must stay identical to the one passed to toolDefinition in registerTools.
      if ("zenrano_get_bugs_tree".equals(toolName))
      {
         // The first equal name wins, and each name appears only once in this chain, so the order
         // of the checks does not change the outcome.
         return getBugsTree(session, args);
      }
      if ("zenrano_get_bug_details".equals(toolName))
      {
         return getBugDetails(session, args);
      }
      if ("zenrano_get_bug_assigned_to".equals(toolName))
      {
         return getBugAssignedTo(session, args);
      }
      if ("zenrano_get_bug_found_in".equals(toolName))
      {
         return getBugFoundIn(session, args);
      }
      if ("zenrano_get_bug_fixed_in".equals(toolName))
      {
         return getBugFixedIn(session, args);
      }
      if ("zenrano_get_bug_linked_requirements".equals(toolName))
      {
         return getBugLinkedRequirements(session, args);
      }
      if ("zenrano_get_bug_linked_specifications".equals(toolName))
      {
         return getBugLinkedSpecifications(session, args);
      }
      if ("zenrano_get_bug_linked_tests".equals(toolName))
      {
         return getBugLinkedTests(session, args);
      }
      if ("zenrano_get_bug_linked_sessions".equals(toolName))
      {
         return getBugLinkedSessions(session, args);
      }
      if ("zenrano_get_bug_changes".equals(toolName))
      {
         return getBugChanges(session, args);
      }
      if ("zenrano_create_bug".equals(toolName))
      {
         // The only branch that forwards the request as well as the session.
         return createBug(session, request, args);
      }

      // Reached for any name not listed above, including a null toolName, because every comparison
      // calls equals on the literal.
      return null;
   }

   /**
    * Both arguments are optional: a missing treeFilter is passed as whatever getString yields, and
    * onlyIntegrated falls back to false.
    */
   private static JSONObject getBugsTree(HttpSession session, JSONObject args)
   {
      // The last two API parameters are always null from this tool; the schema offers no argument
      // to set them.
      final String result = BugTrackingApi.getBugTree(session, McpToolHelper.getString(args, "treeFilter"), McpToolHelper.getBooleanString(args, "onlyIntegrated", false), null, null);

      return McpToolHelper.toResult(result);
   }

   /**
    * Needs bugId; frozen and connectorIndex are optional and passed through unchecked.
    */
   private static JSONObject getBugDetails(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      // An empty string is rejected the same way as an absent value, so "" never reaches the API.
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      // Kept as a string, not a boolean, because getBugFromConnector takes it in that form.
      final String frozen = McpToolHelper.getBooleanString(args, "frozen", false);
      // The connector index and bug id are forwarded as raw strings; any numeric check happens
      // inside BugTrackingApi.
      final String result = BugTrackingApi.getBugFromConnector(session, McpToolHelper.getString(args, "connectorIndex"), bugId, frozen);

      return McpToolHelper.toResult(result);
   }

   /**
    * Takes only the session and bugId; this tool's schema offers no connector index.
    */
   private static JSONObject getBugAssignedTo(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      // The session is passed along so the API can resolve the call on behalf of the signed-in
      // user.
      final String result = BugTrackingApi.getBugAssignedTo(session, bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Forwards the bug id to BugTrackingApi.getBugLinks with no other parameters.
    */
   private static JSONObject getBugFoundIn(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      // The result string comes back from the API unchanged and is only wrapped, not filtered,
      // before returning.
      final String result = BugTrackingApi.getBugLinks(session, bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Validates bugId and then calls BugTrackingApi.getBugLinks with the session and that id.
    */
   private static JSONObject getBugFixedIn(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      final String result = BugTrackingApi.getBugLinks(session, bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Needs bugId; connectorIndex is optional and forwarded as given.
    */
   private static JSONObject getBugLinkedRequirements(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      // connectorIndex comes first in this call, ahead of the bug id.
      final String result = BugTrackingApi.getBugLinkedRequirements(session, McpToolHelper.getString(args, "connectorIndex"), bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Same validation and argument order as the linked-requirements handler, ending in a different
    * BugTrackingApi method.
    */
   private static JSONObject getBugLinkedSpecifications(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      final String result = BugTrackingApi.getBugLinkedSpecifications(session, McpToolHelper.getString(args, "connectorIndex"), bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Uses the plural bugIds argument, so the error message names bugIds rather than bugId.
    */
   private static JSONObject getBugLinkedTests(HttpSession session, JSONObject args)
   {
      final String bugIds = McpToolHelper.getString(args, "bugIds");
      if (bugIds == null || bugIds.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugIds");
      }

      // The whole comma-separated string goes to getConnectorBugTests; a value such as "7,,9" is
      // passed as it is, without trimming or splitting here.
      final String result = BugTrackingApi.getConnectorBugTests(session, McpToolHelper.getString(args, "connectorIndex"), bugIds);

      return McpToolHelper.toResult(result);
   }

   /**
    * Looks up the execution sessions linked to a bug through getConnectorBugRelations, with an
    * optional connector index.
    */
   private static JSONObject getBugLinkedSessions(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      final String result = BugTrackingApi.getConnectorBugRelations(session, McpToolHelper.getString(args, "connectorIndex"), bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Needs only bugId; the history is read through BugTrackingApi.getBugHistory.
    */
   private static JSONObject getBugChanges(HttpSession session, JSONObject args)
   {
      final String bugId = McpToolHelper.getString(args, "bugId");
      if (bugId == null || bugId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: bugId");
      }

      final String result = BugTrackingApi.getBugHistory(session, bugId);

      return McpToolHelper.toResult(result);
   }

   /**
    * Validates the two required fields, fills defaults, turns reproducibility into a localized
    * term, packs the fields into a form body, and sends it with the id lists to
    * createDefectInParentFolder.
    */
   private static JSONObject createBug(HttpSession session, HttpServletRequest request, JSONObject args)
   {
      // Checked before name, so when both are missing the caller sees only the parentFolderId
      // error.
      final String parentFolderId = McpToolHelper.getString(args, "parentFolderId");
      if (parentFolderId == null || parentFolderId.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: parentFolderId");
      }

      final String name = McpToolHelper.getString(args, "name");
      if (name == null || name.isEmpty())
      {
         return McpToolHelper.errorResult("Missing required argument: name");
      }

      // Defaults match the schema text: an omitted status gives 10, and omitted severity and
      // priority each give 20.
      final int status = McpToolHelper.getInt(args, "status", 10);
      final int severity = McpToolHelper.getInt(args, "severity", 20);
      final int priority = McpToolHelper.getInt(args, "priority", 20);

      // The localization object must already be in the session under the "localization" key; it is
      // used right below for the reproducibility lookup.
      final CLocalization localization = (CLocalization) session.getAttribute("localization");

      // Anything other than "random" or "once" maps to "Always"
      final String reproducibility = McpToolHelper.getString(args, "reproducibility");
      // Starts at "Always" so that null, empty or unknown input such as "sometimes" keeps this
      // default; equalsIgnoreCase returns false for null, so no null check is needed.
      String reproducibilityLabel = "Always";
      if ("random".equalsIgnoreCase(reproducibility))
      {
         reproducibilityLabel = "Random";
      }
      else if ("once".equalsIgnoreCase(reproducibility))
      {
         reproducibilityLabel = "Once";
      }
      // The label is appended to a fixed key prefix, e.g. "once" gives the key
      // btd.integrated.reproducibility.Once, and the localized term for that key, not the raw
      // argument, is what goes into the form.
      final String reproducibilityTerm = localization.getTerm("btd.integrated.reproducibility." + reproducibilityLabel);

      // The bug's own fields travel as a form body keyed by numeric field ids. Platform and os are
      // options sent as text, like the other text fields.
      final String formBody = new FormBuilder()
            .addTextItem(0x1, name)
            .addTextItem(0x2, McpToolHelper.getString(args, "description"))
            .addTextItem(0x6, McpToolHelper.getString(args, "stepToReproduce"))
            .addTextItem(0x7, reproducibilityTerm)
            .addTextItem(0x8, McpToolHelper.getString(args, "platform"))
            .addTextItem(0x9, McpToolHelper.getString(args, "os"))
            .addNumberItem(0x3, status)
            .addNumberItem(0x4, severity)
            .addNumberItem(0x5, priority)
            .toJson();

      // The three optional id lists are sent as separate API parameters rather than inside the
      // form body.
      final String assignedToIds = McpToolHelper.getString(args, "assignedToIds");
      final String foundInIds = McpToolHelper.getString(args, "foundInIds");
      final String followerIds = McpToolHelper.getString(args, "followerIds");

      // McpToolHelper.withBody attaches the JSON form body to the incoming request before it is
      // handed to the API together with the folder id and the id lists.
      final String result = BugTrackingApi.createDefectInParentFolder(session, McpToolHelper.withBody(request, formBody), parentFolderId, assignedToIds, foundInIds, followerIds);

      // The API's string result is wrapped the same way as in every read handler.
      return McpToolHelper.toResult(result);
   }
}
