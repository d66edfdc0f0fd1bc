package com.zenrano.xmcpserver;

import acme.AppContext;

import com.zenrano.xapiserver.AdminApiHandler;
import com.zenrano.xapiserver.SutApiHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool definitions and dispatch logic for SUT (System Under Test) operations. Delegates to
 * com.zenrano.xapiserver.SutApiHandler.
 */
public class SutMcpTools {

   /**
    * Registers this group's tool definitions into the shared tool list during tools/list.
    */
   public static void registerSutTools(JSONArray aToolList) {

      // LIST, no required args
      {
         JSONObject tSchema = new JSONObject();
         tSchema.put("treeFilter", McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned SUT tree."));
         tSchema.put("forceRetrievingResults", McpToolHelper.booleanProperty("Force recomputing test-result summaries on each tree node instead of using cached ones. Default false."));
         // Passing null for the required list means every argument of this tool is optional.
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_suts_tree", "Get the tree of Systems Under Test (SUTs), scoped by the caller's own visibility rights.", tSchema, null));
      }
      {
         JSONObject tSchema = new JSONObject();
         tSchema.put("sutId", McpToolHelper.stringProperty("Numeric SUT ID."));
         tSchema.put("frozen", McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_details", "Fetch a SUT's (System Under Test) full details by numeric SUT ID.", tSchema, new String[] { "sutId" }));
      }

      // Link queries, comma-separated sutIds
      {
         // This one schema object is shared by the three link-query tools below, so any property
         // added here appears on all three.
         JSONObject tSchema = new JSONObject();
         tSchema.put("sutIds", McpToolHelper.stringProperty("Comma-separated list of numeric SUT IDs."));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_linked_requirements", "Get the requirements directly linked to one or more SUTs.", tSchema, new String[] { "sutIds" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_linked_specifications", "Get the specifications linked to one or more SUTs.", tSchema, new String[] { "sutIds" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_linked_tests", "Get the tests linked to one or more SUTs.", tSchema, new String[] { "sutIds" }));
      }

      // Single sutId arg
      {
         // This one schema object is shared by all seven single-sutId tools below, so changing it
         // changes every one of them.
         JSONObject tSchema = new JSONObject();
         tSchema.put("sutId", McpToolHelper.stringProperty("Numeric SUT ID."));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_defects_found_in_manually", "Get the defects manually/directly reported as found in a SUT.", tSchema, new String[] { "sutId" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_defects_found_in_through_tests", "Get the defects discovered on a SUT indirectly, through test execution.", tSchema, new String[] { "sutId" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_defects_fixed_in", "Get the defects fixed in a SUT.", tSchema, new String[] { "sutId" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_results_tests", "Get the test-level results grid for a SUT.", tSchema, new String[] { "sutId" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_results_testcases", "Get the testcase-level results grid for a SUT.", tSchema, new String[] { "sutId" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_results_steps", "Get the step-level results for a SUT. Note: the underlying ZenraNo REST endpoint this mirrors currently returns the same testcase-level results as zenrano_get_sut_results_testcases rather than true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).", tSchema, new String[] { "sutId" }));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_get_sut_changes", "Get the change/audit history log for a SUT.", tSchema, new String[] { "sutId" }));
      }

      // Edit, create
      {
         JSONObject tSchema = new JSONObject();
         tSchema.put("parentFolderId", McpToolHelper.stringProperty("Numeric ID of the parent folder to create the SUT under."));
         tSchema.put("sutName", McpToolHelper.stringProperty("SUT (System Under Test) name."));
         tSchema.put("sutVersion", McpToolHelper.stringProperty("Optional SUT version label."));
         tSchema.put("sutDescription", McpToolHelper.stringProperty("Optional SUT description (HTML allowed)."));
         tSchema.put("sutIntroduction", McpToolHelper.stringProperty("Optional SUT introduction text (HTML allowed)."));
         tSchema.put("sutConclusion", McpToolHelper.stringProperty("Optional SUT conclusion text (HTML allowed)."));
         tSchema.put("sutStartDate", McpToolHelper.stringProperty("Optional start date, \"YYYY-MM-DD\"."));
         tSchema.put("sutStopDate", McpToolHelper.stringProperty("Optional stop date, \"YYYY-MM-DD\"."));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_create_sut", "Create a new SUT (System Under Test).", tSchema, new String[] { "parentFolderId", "sutName" }));
      }

      // Link SUT to requirements
      {
         JSONObject tSchema = new JSONObject();
         tSchema.put("sutId", McpToolHelper.stringProperty("Numeric SUT ID."));
         tSchema.put("requirementIds", McpToolHelper.stringProperty("Comma-separated list of numeric requirement IDs to link the SUT to (may be empty to unlink all)."));
         tSchema.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
         aToolList.put(McpToolHelper.toolDefinition("zenrano_link_sut_to_requirements", "Set the requirements linked to a SUT, for one requirement connector. This replaces the full set of linked requirement IDs for that connector - any previously linked ID not included here is unlinked. Links on other configured requirement connectors are preserved unchanged.", tSchema, new String[] { "sutId", "requirementIds" }));
      }
   }

   /**
    * Dispatches a tool call to the matching SutApiHandler call for this group.
    *
    * @param aRequest HttpServletRequest of the outer tools/call JSON-RPC call, needed for the edit/link tools.
    * @return the tool result, or null if the tool name does not belong to this group
    */
   public static JSONObject dispatch(HttpSession aSession, HttpServletRequest aRequest, String aToolName, JSONObject aArgs) {

      // Matching is exact and case-sensitive, so each name here must equal the name registered in
      // registerSutTools or the call falls through to null.
      if ("zenrano_get_suts_tree".equals(aToolName))
         return getSutsTree  (aSession,         aArgs);
      if ("zenrano_get_sut_details".equals(aToolName))
         return getSutDetails(aSession,         aArgs);
      if ("zenrano_get_sut_linked_requirements".equals(aToolName))
         return getSutLinkedRequirements  (aSession, aArgs);
      if ("zenrano_get_sut_linked_specifications".equals(aToolName))
         return getSutLinkedSpecifications(aSession, aArgs);
      if ("zenrano_get_sut_linked_tests".equals(aToolName))
         return getSutLinkedTests         (aSession, aArgs);
      if ("zenrano_get_sut_defects_found_in_manually".equals(aToolName))
         return getSutDefectsFoundInManually       (aSession, aArgs);
      if ("zenrano_get_sut_defects_found_in_through_tests".equals(aToolName))
         return getSutDefectsFoundInThroughTests   (aSession, aArgs);
      if ("zenrano_get_sut_defects_fixed_in".equals(aToolName))
         return getSutDefectsFixedIn               (aSession, aArgs);
      if ("zenrano_get_sut_results_tests".equals(aToolName))
         return getSutResultsTests                 (aSession, aArgs);
      if ("zenrano_get_sut_results_testcases".equals(aToolName))
         return getSutResultsTestcases             (aSession, aArgs);
      if ("zenrano_get_sut_results_steps".equals(aToolName))
         return getSutResultsSteps                 (aSession, aArgs);
      if ("zenrano_get_sut_changes".equals(aToolName))
         return getSutChanges                      (aSession, aArgs);
      if ("zenrano_create_sut".equals(aToolName))
         return createSut(aSession, aRequest,      aArgs);
      if ("zenrano_link_sut_to_requirements".equals(aToolName))
         return linkSutToRequirements(aSession, aRequest, aArgs);

      // Null means the tool is not in this group, which is different from an error result; errors
      // are returned as results, never as null.
      return null;
   }

   /**
    * zenrano_get_suts_tree - returns the tree of SUTs the caller can see.
    */
   private static JSONObject getSutsTree(HttpSession aSession, JSONObject aArgs) {

      String tTreeFilter = McpToolHelper.getString(aArgs, "treeFilter");
      // When forceRetrievingResults is absent, false is used.
      boolean tForceRetrievingResults = McpToolHelper.getBoolean(aArgs, "forceRetrievingResults", false);

      Object tResult = SutApiHandler.getSutTree(aSession, tTreeFilter, "" + tForceRetrievingResults, null, null);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_details - fetches one SUT's full details (latest by default, or the frozen revision if frozen=true) by
    * numeric SUT ID.
    */
   private static JSONObject getSutDetails(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      // An empty sutId is rejected the same way as an absent one, before any handler call.
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      // When frozen is absent, the latest revision is requested.
      boolean tFrozen = McpToolHelper.getBoolean(aArgs, "frozen", false);

      Object tResult = SutApiHandler.getSutItem(aSession, tSutId, "" + tFrozen);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_linked_requirements - fetches the requirements linked to one or more SUTs.
    */
   private static JSONObject getSutLinkedRequirements(HttpSession aSession, JSONObject aArgs) {

      // The comma-separated list is passed through as one raw string and is not split or checked
      // here.
      String tSutIds = McpToolHelper.getString(aArgs, "sutIds");
      if ((tSutIds == null) || tSutIds.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutIds");

      Object tResult = SutApiHandler.getSutsByIds(aSession, tSutIds);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_linked_specifications - fetches the specifications linked to one or more SUTs.
    */
   private static JSONObject getSutLinkedSpecifications(HttpSession aSession, JSONObject aArgs) {

      String tSutIds = McpToolHelper.getString(aArgs, "sutIds");
      if ((tSutIds == null) || tSutIds.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutIds");

      Object tResult = SutApiHandler.getSutsRequirements(aSession, tSutIds);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_linked_tests - fetches the tests linked to one or more SUTs.
    */
   private static JSONObject getSutLinkedTests(HttpSession aSession, JSONObject aArgs) {

      String tSutIds = McpToolHelper.getString(aArgs, "sutIds");
      if ((tSutIds == null) || tSutIds.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutIds");

      Object tResult = SutApiHandler.getSutsCoverage(aSession, tSutIds);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_defects_found_in_manually - fetches the defects manually/directly reported as found in a SUT.
    */
   private static JSONObject getSutDefectsFoundInManually(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutDefectsFoundInManually(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_defects_found_in_through_tests - fetches the defects discovered on a SUT indirectly, through test execution.
    */
   private static JSONObject getSutDefectsFoundInThroughTests(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutDefectsFoundInThroughTests(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_defects_fixed_in - fetches the defects fixed in a SUT.
    */
   private static JSONObject getSutDefectsFixedIn(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutDefectsFixedIn(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_results_tests - fetches the test-level results grid for a SUT.
    */
   private static JSONObject getSutResultsTests(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutTestResultsPie(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_results_testcases - fetches the testcase-level results grid for a SUT.
    */
   private static JSONObject getSutResultsTestcases(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutDefects(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_results_steps - fetches the step-level results for a SUT.
    * <b>Note:</b> this calls the same handler as zenrano_get_sut_results_testcases, so it currently returns the same
    * testcase-level results rather than true step-level data.
    */
   private static JSONObject getSutResultsSteps(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutDefects(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_get_sut_changes - fetches the change/audit history log for a SUT.
    */
   private static JSONObject getSutChanges(HttpSession aSession, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      Object tResult = SutApiHandler.getSutAudit(aSession, tSutId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * zenrano_create_sut - creates a new SUT under a given parent folder. The numbers are the field positions of the
    * individual args in the request body.
    */
   private static JSONObject createSut(HttpSession aSession, HttpServletRequest aRequest, JSONObject aArgs) {

      String tParentFolderId = McpToolHelper.getString(aArgs, "parentFolderId");
      // Both required arguments are checked before the form is built, so a missing one never
      // reaches SutApiHandler.createSut.
      if ((tParentFolderId == null) || tParentFolderId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: parentFolderId");

      String tSutName = McpToolHelper.getString(aArgs, "sutName");
      if ((tSutName == null) || tSutName.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutName");

      // The indexes are field positions in the request body. Positions 3 and 4 are never set by
      // this tool, and the optional args go straight from getString whether or not the caller
      // supplied them.
      FormBuilder tFormBuilder = new FormBuilder()
            .addTextItem(0, tSutName)
            .addTextItem(1, McpToolHelper.getString(aArgs, "sutVersion"))
            .addTextItem(2, McpToolHelper.getString(aArgs, "sutDescription"))
            .addTextItem(5, McpToolHelper.getString(aArgs, "sutIntroduction"))
            .addTextItem(6, McpToolHelper.getString(aArgs, "sutConclusion"))
            .addTextItem(7, McpToolHelper.getString(aArgs, "sutStartDate"))
            .addTextItem(8, McpToolHelper.getString(aArgs, "sutStopDate"));

      // The handler reads the form built here through this wrapped request, not the outer JSON-RPC
      // body. tParentFolderId travels as a separate argument and is not part of the form.
      HttpServletRequest tOrigHttpServletRequest = McpToolHelper.withBody(aRequest, tFormBuilder.toJson());
      Object tResult = SutApiHandler.createSut(aSession, tOrigHttpServletRequest, tParentFolderId);
      return McpToolHelper.toResult(tResult);
   }

   /**
    * Links a SUT to a set of requirement IDs, replacing that SUT's full set of linked requirement IDs for one connector.
    * The existing links of every other configured connector are fetched and sent back unchanged, so only the chosen
    * connectorIndex (defaulting to the first configured connector when omitted) gets the caller's new requirementIds.
    *
    * @param aRequest Outer tools/call JSON-RPC servlet request.
    * @param aArgs  tool args (sutId, requirementIds, optional connectorIndex)
    */
   private static JSONObject linkSutToRequirements(HttpSession aSession, HttpServletRequest aRequest, JSONObject aArgs) {

      String tSutId = McpToolHelper.getString(aArgs, "sutId");
      if ((tSutId == null) || tSutId.isEmpty())
         return McpToolHelper.errorResult("Missing required argument: sutId");

      String tRequirementIds = McpToolHelper.getString(aArgs, "requirementIds");
      // Unlike sutId, only null is rejected here. An empty string passes, which is how the tool's
      // "empty to unlink all" case reaches the link call for the chosen connector.
      if (tRequirementIds == null)
         return McpToolHelper.errorResult("Missing required argument: requirementIds");

      // When connectorIndex is omitted it becomes 0, the first connector.
      int tConnectorIndex = McpToolHelper.getInt(aArgs, "connectorIndex", 0);

      // A missing requirementPropsAlt or a connector count of zero or less is treated as exactly
      // one connector. Index 0 is therefore always valid, and the loop below always runs at least
      // once.
      int tNbConnectors = (AppContext.requirementPropsAlt != null) ? AppContext.requirementPropsAlt.nbConnectors : 0;
      if (tNbConnectors <= 0)
         tNbConnectors = 1;
      // The index is validated before anything is fetched or linked. For example, with 3
      // connectors the valid indexes are 0, 1 and 2, so an index of 3 or -1 is rejected and the
      // error names the range 0..2.
      if ((tConnectorIndex < 0) || (tConnectorIndex >= tNbConnectors))
         return McpToolHelper.errorResult("Invalid connectorIndex " + tConnectorIndex + ": this server has " + tNbConnectors + " configured requirement connector(s), valid indices are 0.." + (tNbConnectors - 1) + ".");

      // Fetch existing links for every connector (connector 0 = internal requirements, connectors > 0 = external
      // trackers such as Jira), and substitute new requirementIds for just the chosen connectorIndex:
      Map tTargetsMap = new LinkedHashMap<>();
      // Every connector from 0 to tNbConnectors - 1 gets an entry, and the link call replaces the
      // whole set. If an entry were left out, that connector's current links would not be re-sent.
      // The LinkedHashMap keeps the entries in index order when toTargetsList serializes them.
      for (int i = 0; i < tNbConnectors; i++) {
         // Only the chosen connector takes the caller's IDs. Every other connector is re-fetched
         // through getOldTargets2 for this SUT and connector i, so its links are sent back as they
         // are. For example, with 2 connectors and connectorIndex 1, entry 0 holds the existing
         // links and entry 1 holds splitIds(requirementIds).
         if (i == tConnectorIndex)
            tTargetsMap.put(i, McpToolHelper.splitIds(tRequirementIds));
         else
            tTargetsMap.put(i, AdminApiHandler.getOldTargets2(aSession, (short) 11, (short) 4, tSutId, (short) i));
      }

      // Serialize the per-connector targets (connectorIndex:[requirementIds...]) for the link call:
      JSONArray tTargetsList = McpToolHelper.toTargetsList(tTargetsMap);

      // The serialized targets list becomes the body the handler reads from this wrapped request,
      // in place of the outer tools/call body.
      HttpServletRequest tOrigHttpServletRequest = McpToolHelper.withBody(aRequest, tTargetsList.toString());
      Object tResult = SutApiHandler.recalculateCoverage(aSession, tOrigHttpServletRequest, tSutId);
      return McpToolHelper.toResult(tResult);
   }
}
