/*
 * Exposes requirement operations as MCP tools in two phases: registerTools appends each tool's
 * JSON schema to a caller-supplied array, and callTool later routes a call by its tool name to one
 * private handler. Each handler reads its arguments through McpToolHelper and returns an error
 * result as soon as a required argument is null or empty. Otherwise it passes the strings to one
 * RequirementApi method and wraps what that method returns with McpToolHelper.toResult. Read
 * handlers need only the HTTP session. The create and link handlers also take the servlet request,
 * because they build a JSON body and hand it to RequirementApi through McpToolHelper.withBody. A
 * tool is reachable only if its name in registerTools matches a literal in callTool.
 */
package com.zenrano.xmcpserver;

import acme.RequirementFormatter;

import com.zenrano.xapiserver.RequirementApi;
import com.zenrano.xcommon.CLocalization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** Defines and dispatches the requirement MCP tools. */
public class RequirementTools
{
  /**
   * Appends one definition per tool to tools, so calling this twice on the same array lists every
   * tool twice. The last argument of toolDefinition names the required properties; the tree tool
   * passes null because it has none.
   */
  public static void registerTools(JSONArray tools)
  {
    JSONObject treeProperties = new JSONObject();
    treeProperties.put("treeFilter", McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned requirements tree."));
    treeProperties.put("onlyIntegrated", McpToolHelper.booleanProperty("Only include requirements from the integrated (internal) connector, excluding external requirement connectors (Jira, VersionOne, ...). Default false."));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirements_tree", "Get the tree of requirements, scoped by the caller's own visibility rights.", treeProperties, null));

    JSONObject detailsProperties = new JSONObject();
    detailsProperties.put("requirementId", McpToolHelper.stringProperty("Numeric requirement ID."));
    detailsProperties.put("frozen", McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
    detailsProperties.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
    // requirementId is the only required property here; frozen and connectorIndex may be left out,
    // and their handler supplies false and null respectively.
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_details", "Fetch a requirement's full details by numeric requirement ID.", detailsProperties, new String[]{"requirementId"}));

    // linkedProperties is a single object shared by the four linked-* definitions below, so adding
    // or changing a property here changes all four schemas at once.
    JSONObject linkedProperties = new JSONObject();
    linkedProperties.put("requirementIds", McpToolHelper.stringProperty("Comma-separated list of numeric requirement IDs."));
    linkedProperties.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
    // These four tools require the plural requirementIds, a comma-separated list, unlike the
    // single-ID tools that follow.
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_linked_requirements", "Get the requirements linked to one or more requirements.", linkedProperties, new String[]{"requirementIds"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_linked_suts", "Get the SUTs (Systems Under Test) linked to one or more requirements.", linkedProperties, new String[]{"requirementIds"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_linked_specifications", "Get the specifications linked to one or more requirements.", linkedProperties, new String[]{"requirementIds"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_linked_tests", "Get the tests linked to one or more requirements.", linkedProperties, new String[]{"requirementIds"}));

    // resultsProperties is likewise shared, by the bugs tool and the three results tools; these
    // take one requirementId rather than a list.
    JSONObject resultsProperties = new JSONObject();
    resultsProperties.put("requirementId", McpToolHelper.stringProperty("Numeric requirement ID."));
    resultsProperties.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_linked_bugs", "Get the bugs/defects linked to a requirement.", resultsProperties, new String[]{"requirementId"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_results_tests", "Get the test-level results grid for a requirement.", resultsProperties, new String[]{"requirementId"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_results_testcases", "Get the testcase-level results grid for a requirement.", resultsProperties, new String[]{"requirementId"}));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_results_steps", "Get the step-level results for a requirement. Note: the underlying Verigrid REST endpoint this mirrors currently returns the same testcase-level results as zenrano_get_requirement_results_testcases rather than true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).", resultsProperties, new String[]{"requirementId"}));

    // The changes schema has no connectorIndex, matching its handler, which calls the history API
    // with only the session and the ID.
    JSONObject changesProperties = new JSONObject();
    changesProperties.put("requirementId", McpToolHelper.stringProperty("Numeric requirement ID."));
    tools.put(McpToolHelper.toolDefinition("zenrano_get_requirement_changes", "Get the change/audit history log for a requirement.", changesProperties, new String[]{"requirementId"}));

    // status and priority are declared as strings but read with McpToolHelper.getInt in
    // createRequirement, with 10 and 20 as the fallbacks when absent.
    JSONObject createProperties = new JSONObject();
    createProperties.put("parentFolderId", McpToolHelper.stringProperty("Numeric ID of the parent folder to create the requirement under."));
    createProperties.put("name", McpToolHelper.stringProperty("Requirement name."));
    createProperties.put("description", McpToolHelper.stringProperty("Optional requirement description (HTML allowed)."));
    createProperties.put("status", McpToolHelper.stringProperty("Optional numeric status: 10=New, 20=Acknowledged, 30=Approved. Default 10."));
    createProperties.put("priority", McpToolHelper.stringProperty("Optional numeric priority: 10=High, 20=Normal, 30=Low. Default 20."));
    tools.put(McpToolHelper.toolDefinition("zenrano_create_requirement", "Create a new (functional-type) requirement. Risk/SMART/INVEST scoring and non-functional requirement subtypes are not exposed by this tool - create those through the web UI.", createProperties, new String[]{"parentFolderId", "name"}));

    // sutIds is listed as required, yet its handler rejects only a null value, so an empty string
    // gets through and the replace-all semantics can clear every link.
    JSONObject linkSutsProperties = new JSONObject();
    linkSutsProperties.put("requirementId", McpToolHelper.stringProperty("Numeric requirement ID."));
    linkSutsProperties.put("sutIds", McpToolHelper.stringProperty("Comma-separated list of numeric SUT IDs to link the requirement to (may be empty to unlink all)."));
    linkSutsProperties.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
    tools.put(McpToolHelper.toolDefinition("zenrano_link_requirement_to_suts", "Set the SUTs linked to a requirement. This replaces the full set of linked IDs for that connector/relation - any previously linked ID not included here is unlinked.", linkSutsProperties, new String[]{"requirementId", "sutIds"}));

    JSONObject linkSpecsProperties = new JSONObject();
    linkSpecsProperties.put("requirementId", McpToolHelper.stringProperty("Numeric requirement ID."));
    linkSpecsProperties.put("specificationIds", McpToolHelper.stringProperty("Comma-separated list of numeric specification IDs to link the requirement to (may be empty to unlink all)."));
    linkSpecsProperties.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
    tools.put(McpToolHelper.toolDefinition("zenrano_link_requirement_to_specifications", "Set the specifications linked to a requirement. This replaces the full set of linked IDs for that connector/relation - any previously linked ID not included here is unlinked.", linkSpecsProperties, new String[]{"requirementId", "specificationIds"}));

    JSONObject linkTestsProperties = new JSONObject();
    linkTestsProperties.put("requirementId", McpToolHelper.stringProperty("Numeric requirement ID."));
    linkTestsProperties.put("testIds", McpToolHelper.stringProperty("Comma-separated list of numeric test IDs to link the requirement to (may be empty to unlink all)."));
    linkTestsProperties.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
    tools.put(McpToolHelper.toolDefinition("zenrano_link_requirement_to_tests", "Set the tests linked to a requirement. This replaces the full set of linked IDs for that connector/relation - any previously linked ID not included here is unlinked.", linkTestsProperties, new String[]{"requirementId", "testIds"}));
  }

  /** Dispatches a requirement-domain tool call by name; returns null for an unknown tool name. */
  public static JSONObject callTool(HttpSession session, HttpServletRequest request, String toolName, JSONObject arguments)
  {
    // Each comparison calls equals on the literal, so a null toolName matches nothing and falls
    // through to the final return. Only the create and link branches pass the request on, since
    // only they attach a body.
    if ("zenrano_get_requirements_tree".equals(toolName))
      return getRequirementsTree(session, arguments);
    if ("zenrano_get_requirement_details".equals(toolName))
      return getRequirementDetails(session, arguments);
    if ("zenrano_get_requirement_linked_requirements".equals(toolName))
      return getRequirementLinkedRequirements(session, arguments);
    if ("zenrano_get_requirement_linked_suts".equals(toolName))
      return getRequirementLinkedSuts(session, arguments);
    if ("zenrano_get_requirement_linked_specifications".equals(toolName))
      return getRequirementLinkedSpecifications(session, arguments);
    if ("zenrano_get_requirement_linked_tests".equals(toolName))
      return getRequirementLinkedTests(session, arguments);
    if ("zenrano_get_requirement_linked_bugs".equals(toolName))
      return getRequirementLinkedBugs(session, arguments);
    if ("zenrano_get_requirement_results_tests".equals(toolName))
      return getRequirementResultsTests(session, arguments);
    if ("zenrano_get_requirement_results_testcases".equals(toolName))
      return getRequirementResultsTestcases(session, arguments);
    if ("zenrano_get_requirement_results_steps".equals(toolName))
      return getRequirementResultsSteps(session, arguments);
    if ("zenrano_get_requirement_changes".equals(toolName))
      return getRequirementChanges(session, arguments);
    if ("zenrano_create_requirement".equals(toolName))
      return createRequirement(session, request, arguments);
    if ("zenrano_link_requirement_to_suts".equals(toolName))
      return linkRequirementToSuts(session, request, arguments);
    if ("zenrano_link_requirement_to_specifications".equals(toolName))
      return linkRequirementToSpecifications(session, request, arguments);
    if ("zenrano_link_requirement_to_tests".equals(toolName))
      return linkRequirementToTests(session, request, arguments);
    // An unknown name yields null, distinct from an error result built by errorResult, so the
    // caller decides what an unmatched name means.
    return null;
  }

  private static JSONObject getRequirementsTree(HttpSession session, JSONObject arguments)
  {
    // treeFilter is optional; when absent, the null is handed straight to getRequirementsTree2.
    String treeFilter = McpToolHelper.getString(arguments, "treeFilter");
    // getBooleanString returns a String, which is the type getRequirementsTree2 takes here. The
    // default given is false.
    String onlyIntegrated = McpToolHelper.getBooleanString(arguments, "onlyIntegrated", false);
    // The last two arguments of getRequirementsTree2 are always null here; the filter and the
    // integrated-only flag are the only inputs this tool exposes.
    return McpToolHelper.toResult(RequirementApi.getRequirementsTree2(session, treeFilter, onlyIntegrated, null, null));
  }

  private static JSONObject getRequirementDetails(HttpSession session, JSONObject arguments)
  {
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    // A missing and an empty requirementId both stop here, before any API call, so RequirementApi
    // never receives a blank ID from this handler.
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    // frozen defaults to false, so the latest revision is requested unless the caller sets it to
    // true.
    String frozen = McpToolHelper.getBooleanString(arguments, "frozen", false);
    // connectorIndex may be null when omitted; it is forwarded unchanged, and the choice of
    // connector in that case is left to RequirementApi.
    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    return McpToolHelper.toResult(RequirementApi.getRequirementDetails(session, connectorIndex, requirementId, frozen));
  }

  private static JSONObject getRequirementLinkedRequirements(HttpSession session, JSONObject arguments)
  {
    // requirementIds stays one comma-separated string, for example "12,15". Unlike the link tools,
    // it is not split here but passed whole to the API.
    String requirementIds = McpToolHelper.getString(arguments, "requirementIds");
    if (requirementIds == null || requirementIds.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // The linked-requirements result comes from RequirementApi.getRequirementLinks, with session,
    // connector index and ID list in that order.
    return McpToolHelper.toResult(RequirementApi.getRequirementLinks(session, connectorIndex, requirementIds));
  }

  private static JSONObject getRequirementLinkedSuts(HttpSession session, JSONObject arguments)
  {
    String requirementIds = McpToolHelper.getString(arguments, "requirementIds");
    if (requirementIds == null || requirementIds.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // The linked-SUTs tool is answered by RequirementApi.getRequirementsSummary, called with the
    // same three arguments as the other linked-* handlers.
    return McpToolHelper.toResult(RequirementApi.getRequirementsSummary(session, connectorIndex, requirementIds));
  }

  private static JSONObject getRequirementLinkedSpecifications(HttpSession session, JSONObject arguments)
  {
    String requirementIds = McpToolHelper.getString(arguments, "requirementIds");
    if (requirementIds == null || requirementIds.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // Specification links come from getLinkedSpecifications, again with the whole comma-separated
    // list.
    return McpToolHelper.toResult(RequirementApi.getLinkedSpecifications(session, connectorIndex, requirementIds));
  }

  private static JSONObject getRequirementLinkedTests(HttpSession session, JSONObject arguments)
  {
    String requirementIds = McpToolHelper.getString(arguments, "requirementIds");
    if (requirementIds == null || requirementIds.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // The linked-tests tool is answered by RequirementApi.getRelatedRequirements; changing which
    // API serves this tool is done here, not in the schema.
    return McpToolHelper.toResult(RequirementApi.getRelatedRequirements(session, connectorIndex, requirementIds));
  }

  private static JSONObject getRequirementLinkedBugs(HttpSession session, JSONObject arguments)
  {
    // Bugs are looked up for a single requirement, matching the shared resultsProperties schema
    // rather than the list-taking linked-* tools.
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    return McpToolHelper.toResult(RequirementApi.getLinkedBugs(session, connectorIndex, requirementId));
  }

  private static JSONObject getRequirementResultsTests(HttpSession session, JSONObject arguments)
  {
    // Same guard-then-forward shape as the other single-ID handlers, with an optional connector
    // index.
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    return McpToolHelper.toResult(RequirementApi.getResultsTests(session, connectorIndex, requirementId));
  }

  private static JSONObject getRequirementResultsTestcases(HttpSession session, JSONObject arguments)
  {
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    return McpToolHelper.toResult(RequirementApi.getResultsTestcases(session, connectorIndex, requirementId));
  }

  private static JSONObject getRequirementResultsSteps(HttpSession session, JSONObject arguments)
  {
    // uses the same testcase-level call as getRequirementResultsTestcases
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // Keep the note in the zenrano_get_requirement_results_steps description in line with this call.
    // The tool promises steps but returns testcase-level results.
    return McpToolHelper.toResult(RequirementApi.getResultsTestcases(session, connectorIndex, requirementId));
  }

  private static JSONObject getRequirementChanges(HttpSession session, JSONObject arguments)
  {
    // Only requirementId is read; no connector index is accepted for the change history.
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    // History is fetched by requirement ID alone through getRequirementHistory.
    return McpToolHelper.toResult(RequirementApi.getRequirementHistory(session, requirementId));
  }

  private static JSONObject createRequirement(HttpSession session, HttpServletRequest request, JSONObject arguments)
  {
    // Required arguments are checked in order, parentFolderId before name, so a call missing both
    // reports only parentFolderId.
    String parentFolderId = McpToolHelper.getString(arguments, "parentFolderId");
    if (parentFolderId == null || parentFolderId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: parentFolderId");

    String name = McpToolHelper.getString(arguments, "name");
    if (name == null || name.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: name");

    // Both fall back to their defaults when the argument is absent: status 10 and priority 20,
    // which the schema describes as New and Normal.
    int status = McpToolHelper.getInt(arguments, "status", 10);
    int priority = McpToolHelper.getInt(arguments, "priority", 20);
    // The type name is localised with the session's localization attribute, cast to CLocalization.
    // An attribute of another type would throw ClassCastException here, while an absent one passes
    // null to the formatter. The type code (short) 1 is fixed, so every requirement this tool
    // creates has the same type.
    String globalTypeName = RequirementFormatter.getGlobalTypeName((short) 1, (CLocalization) session.getAttribute("localization"));
    // The first argument of each item is a fixed numeric index: name goes to 2, description to 3,
    // priority to 4, status to 5 and the type name to 6, so status and priority sit in crossed
    // order relative to their schema listing. description is added even when null, and item 8 gets
    // constant parameters that no argument can change.
    FormBuilder formData = new FormBuilder().addTextItem(2, name).addTextItem(3, McpToolHelper.getString(arguments, "description")).addTextItem(6, globalTypeName).addNumberItem(5, status).addNumberItem(4, priority).addItemWithParameters(8, 0, "0;0;0;0");
    // toJson serialises the form and withBody attaches it to the incoming request; that request is
    // then passed, together with parentFolderId, to RequirementApi.createRequirement.
    return McpToolHelper.toResult(RequirementApi.createRequirement(session, McpToolHelper.withBody(request, formData.toJson()), parentFolderId));
  }

  private static JSONObject linkRequirementToSuts(HttpSession session, HttpServletRequest request, JSONObject arguments)
  {
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String sutIds = McpToolHelper.getString(arguments, "sutIds");
    // Only null is rejected: an empty sutIds is accepted so that the caller can replace the linked
    // set with nothing.
    if (sutIds == null)
      return McpToolHelper.errorResult("Missing required argument: sutIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // The comma-separated IDs are split by splitIds and serialised by toJsonString into the body
    // for updateRequirementSuts. The body carries the complete new list, not just additions or
    // removals.
    String sutIdsJson = McpToolHelper.toJsonString(McpToolHelper.splitIds(sutIds));
    return McpToolHelper.toResult(RequirementApi.updateRequirementSuts(session, McpToolHelper.withBody(request, sutIdsJson), connectorIndex, requirementId));
  }

  private static JSONObject linkRequirementToSpecifications(HttpSession session, HttpServletRequest request, JSONObject arguments)
  {
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String specificationIds = McpToolHelper.getString(arguments, "specificationIds");
    // As with SUTs, an empty list is allowed and only a missing argument is an error.
    if (specificationIds == null)
      return McpToolHelper.errorResult("Missing required argument: specificationIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    // Built the same way as the SUT body, then sent to the specification relation.
    String specIdsJson = McpToolHelper.toJsonString(McpToolHelper.splitIds(specificationIds));
    return McpToolHelper.toResult(RequirementApi.updateRequirementSpecifications(session, McpToolHelper.withBody(request, specIdsJson), connectorIndex, requirementId));
  }

  private static JSONObject linkRequirementToTests(HttpSession session, HttpServletRequest request, JSONObject arguments)
  {
    String requirementId = McpToolHelper.getString(arguments, "requirementId");
    if (requirementId == null || requirementId.isEmpty())
      return McpToolHelper.errorResult("Missing required argument: requirementId");

    String testIds = McpToolHelper.getString(arguments, "testIds");
    // An empty testIds passes this check, so the call can unlink every test for the chosen
    // connector.
    if (testIds == null)
      return McpToolHelper.errorResult("Missing required argument: testIds");

    String connectorIndex = McpToolHelper.getString(arguments, "connectorIndex");
    String testIdsJson = McpToolHelper.toJsonString(McpToolHelper.splitIds(testIds));
    // The test relation gets the same split-and-serialise body as the SUT and specification
    // handlers.
    return McpToolHelper.toResult(RequirementApi.updateRequirementTests(session, McpToolHelper.withBody(request, testIdsJson), connectorIndex, requirementId));
  }

}
