/*
 * Exposes specification operations as MCP tools. registerTools appends fourteen tool definitions
 * with their JSON-schema properties to the shared list, and invoke maps an exact tool name to a
 * private handler, returning null for any other name so the router can try its next group. Each
 * handler reads arguments through McpToolHelper, returns an error result when a required argument
 * is missing, and otherwise wraps the matching SpecificationApi call with McpToolHelper.toResult.
 * The create and link handlers also build a JSON body and pass the request wrapped with it by
 * McpToolHelper.withBody in place of the original request.
 */
package com.zenrano.xmcpserver;

import com.zenrano.xapiserver.SpecificationApi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tools for specification management and inspection.
 */
public class SpecificationTools
{
    /**
     * Appends the definitions in the order invoke checks them; where several tools take the same
     * arguments they share one props object, so a property added to a shared block appears on
     * every tool registered from it.
     */
    public static void registerTools(JSONArray tools)
    {
        {
            JSONObject props = new JSONObject();
            // No required list is given, so the tree tool can be called with no arguments, in
            // which case the handler passes a null filter.
            props.put("treeFilter", McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned specifications tree."));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specifications_tree",
                "Get the tree of specifications, scoped by the caller's own visibility rights.",
                props, null));
        }
        {
            JSONObject props = new JSONObject();
            props.put("specificationId", McpToolHelper.stringProperty("Numeric specification ID."));
            props.put("frozen", McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_details",
                "Fetch a specification's full details by numeric specification ID.",
                props, new String[]{"specificationId"}));
        }
        {
            JSONObject props = new JSONObject();
            // This one props object, with a comma-separated ID list as a single string, serves all
            // four linked-entity tools registered below it.
            props.put("specificationIds", McpToolHelper.stringProperty("Comma-separated list of numeric specification IDs."));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_linked_specifications",
                "Get the specifications linked to one or more specifications.",
                props, new String[]{"specificationIds"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_linked_suts",
                "Get the SUTs (Systems Under Test) linked to one or more specifications.",
                props, new String[]{"specificationIds"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_linked_requirements",
                "Get the requirements linked to one or more specifications.",
                props, new String[]{"specificationIds"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_linked_tests",
                "Get the tests linked to one or more specifications.",
                props, new String[]{"specificationIds"}));
        }
        {
            JSONObject props = new JSONObject();
            // These five tools share one props object holding a single specificationId, unlike the
            // list-taking tools above.
            props.put("specificationId", McpToolHelper.stringProperty("Numeric specification ID."));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_linked_bugs",
                "Get the bugs/defects linked to a specification.",
                props, new String[]{"specificationId"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_results_tests",
                "Get the test-level results grid for a specification.",
                props, new String[]{"specificationId"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_results_testcases",
                "Get the testcase-level results grid for a specification.",
                props, new String[]{"specificationId"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_results_steps",
                "Get the step-level results for a specification. Note: the underlying TestVendor REST endpoint " +
                "this mirrors currently returns the same testcase-level results as zenrano_get_specification_results_testcases " +
                "rather than true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).",
                props, new String[]{"specificationId"}));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_get_specification_changes",
                "Get the change/audit history log for a specification.",
                props, new String[]{"specificationId"}));
        }
        {
            JSONObject props = new JSONObject();
            props.put("parentFolderId", McpToolHelper.stringProperty("Numeric ID of the parent folder to create the specification under."));
            props.put("name", McpToolHelper.stringProperty("Specification name."));
            props.put("description", McpToolHelper.stringProperty("Optional specification description (HTML allowed)."));
            props.put("isFormal", McpToolHelper.booleanProperty("Whether this is a formal specification, as opposed to informal. Default true."));
            // Declared as strings in the schema but read with getInt in createSpecification, with
            // defaults 10 and 20 passed in.
            props.put("status", McpToolHelper.stringProperty("Optional numeric status: 10=New, 20=Acknowledged, 30=Approved. Default 10."));
            props.put("priority", McpToolHelper.stringProperty("Optional numeric priority: 10=High, 20=Normal, 30=Low. Default 20."));
            // Only parentFolderId and name are required; createSpecification fills the other
            // attributes from defaults or sends them empty.
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_create_specification",
                "Create a new specification. SMART/INVEST scoring is not exposed by this tool - set those through the web UI.",
                props, new String[]{"parentFolderId", "name"}));
        }
        {
            JSONObject props = new JSONObject();
            props.put("specificationId", McpToolHelper.stringProperty("Numeric specification ID."));
            // The handler rejects only a missing key, so an empty string reaches splitIds and the
            // link call, which the tool text describes as unlinking all.
            props.put("requirementIds", McpToolHelper.stringProperty("Comma-separated list of numeric requirement IDs to link the specification to (may be empty to unlink all)."));
            // Passed through as a string, null when omitted; choosing the connector is left to
            // SpecificationApi.
            props.put("connectorIndex", McpToolHelper.stringProperty("Optional zero-based requirement-connector index (internal connector plus any configured external trackers such as Jira). Defaults to the first configured connector when omitted."));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_link_specification_to_requirements",
                "Set the requirements linked to a specification. This replaces the full set of linked IDs for " +
                "that relation - any previously linked ID not included here is unlinked.",
                props, new String[]{"specificationId", "requirementIds"}));
        }
        {
            JSONObject props = new JSONObject();
            props.put("specificationId", McpToolHelper.stringProperty("Numeric specification ID."));
            props.put("testIds", McpToolHelper.stringProperty("Comma-separated list of numeric test IDs to link the specification to (may be empty to unlink all)."));
            tools.put(McpToolHelper.toolDefinition(
                "zenrano_link_specification_to_tests",
                "Set the tests linked to a specification. This replaces the full set of linked IDs for " +
                "that relation - any previously linked ID not included here is unlinked.",
                props, new String[]{"specificationId", "testIds"}));
        }
    }

    /**
     * Matching uses equals, so names are exact and case-sensitive; any unmatched name, including
     * the empty string, returns null, which McpToolRouter reads as not handled.
     */
    public static JSONObject invoke(HttpSession sess, javax.servlet.http.HttpServletRequest request, String toolName, JSONObject args)
    {
        if ("zenrano_get_specifications_tree".equals(toolName))              return getSpecificationsTree(sess, args);
        if ("zenrano_get_specification_details".equals(toolName))            return getSpecificationDetails(sess, args);
        if ("zenrano_get_specification_linked_specifications".equals(toolName)) return getLinkedSpecifications(sess, args);
        if ("zenrano_get_specification_linked_suts".equals(toolName))        return getLinkedSuts(sess, args);
        if ("zenrano_get_specification_linked_requirements".equals(toolName)) return getLinkedRequirements(sess, args);
        if ("zenrano_get_specification_linked_tests".equals(toolName))       return getLinkedTests(sess, args);
        if ("zenrano_get_specification_linked_bugs".equals(toolName))        return getLinkedBugs(sess, args);
        if ("zenrano_get_specification_results_tests".equals(toolName))      return getResultsTests(sess, args);
        if ("zenrano_get_specification_results_testcases".equals(toolName))  return getResultsTestcases(sess, args);
        if ("zenrano_get_specification_results_steps".equals(toolName))      return getResultsSteps(sess, args);
        if ("zenrano_get_specification_changes".equals(toolName))           return getChanges(sess, args);
        // Only the create and link handlers take the request, because they pass it on wrapped with
        // a JSON body.
        if ("zenrano_create_specification".equals(toolName))                return createSpecification(sess, request, args);
        if ("zenrano_link_specification_to_requirements".equals(toolName))  return linkSpecificationToRequirements(sess, request, args);
        if ("zenrano_link_specification_to_tests".equals(toolName))         return linkSpecificationToTests(sess, request, args);
        return null;
    }

    private static JSONObject getSpecificationsTree(HttpSession sess, JSONObject args)
    {
        String filter = McpToolHelper.getString(args, "treeFilter");

        // Both trailing arguments of getSpecificationsTree are passed as null; the filter itself
        // may also be null when treeFilter is omitted.
        return McpToolHelper.toResult(SpecificationApi.getSpecificationsTree(sess, filter, null, null));
    }

    private static JSONObject getSpecificationDetails(HttpSession sess, JSONObject args)
    {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        // Null and empty are both rejected before any API call, so SpecificationApi never receives
        // a blank ID; the same check guards each specificationId in the handlers below.
        if (specificationId == null || specificationId.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }

        // An omitted frozen flag defaults to false, so the latest revision is returned unless the
        // caller asks for the timetag-pinned one.
        boolean frozen = McpToolHelper.getBoolean(args, "frozen", false);

        return McpToolHelper.toResult(SpecificationApi.getSpecificationDetails(sess, specificationId, frozen));
    }

    private static JSONObject getLinkedSpecifications(HttpSession sess, JSONObject args)
    {
        String specificationIds = McpToolHelper.getString(args, "specificationIds");
        // The comma-separated string is passed on unsplit, so SpecificationApi receives it as
        // given, e.g. "4,7,9".
        if (specificationIds == null || specificationIds.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationIds");
        }

        return McpToolHelper.toResult(SpecificationApi.getLinkedSpecifications(sess, specificationIds));
    }

    private static JSONObject getLinkedSuts(HttpSession sess, JSONObject args)
    {
        String specificationIds = McpToolHelper.getString(args, "specificationIds");
        if (specificationIds == null || specificationIds.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationIds");
        }

        return McpToolHelper.toResult(SpecificationApi.getLinkedSuts(sess, specificationIds));
    }

    private static JSONObject getLinkedRequirements(HttpSession sess, JSONObject args)
    {
        String specificationIds = McpToolHelper.getString(args, "specificationIds");
        if (specificationIds == null || specificationIds.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationIds");
        }

        return McpToolHelper.toResult(SpecificationApi.getLinkedRequirements(sess, specificationIds));
    }

    private static JSONObject getLinkedTests(HttpSession sess, JSONObject args)
    {
        String specificationIds = McpToolHelper.getString(args, "specificationIds");
        if (specificationIds == null || specificationIds.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationIds");
        }

        return McpToolHelper.toResult(SpecificationApi.getLinkedTests(sess, specificationIds));
    }

    private static JSONObject getLinkedBugs(HttpSession sess, JSONObject args)
    {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }

        return McpToolHelper.toResult(SpecificationApi.getLinkedBugs(sess, specificationId));
    }

    private static JSONObject getResultsTests(HttpSession sess, JSONObject args)
    {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }

        return McpToolHelper.toResult(SpecificationApi.getResultsTests(sess, specificationId));
    }

    private static JSONObject getResultsTestcases(HttpSession sess, JSONObject args)
    {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }

        return McpToolHelper.toResult(SpecificationApi.getResultsTestcases(sess, specificationId));
    }

    private static JSONObject getResultsSteps(HttpSession sess, JSONObject args)
    {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }

        // Uses the same call as the testcase-level results.
        return McpToolHelper.toResult(SpecificationApi.getResultsTestcases(sess, specificationId));
    }

    private static JSONObject getChanges(HttpSession sess, JSONObject args)
    {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty())
        {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }

        return McpToolHelper.toResult(SpecificationApi.getChanges(sess, specificationId));
    }

    /**
     * Validates the two required fields, then encodes every attribute as a numbered formItem via
     * FormBuilder and sends that JSON as the request body, with the parent folder ID as a separate
     * argument.
     */
    private static JSONObject createSpecification(HttpSession sess, javax.servlet.http.HttpServletRequest request, JSONObject args) {
        String parentFolderId = McpToolHelper.getString(args, "parentFolderId");
        if (parentFolderId == null || parentFolderId.isEmpty()) {
            return McpToolHelper.errorResult("Missing required argument: parentFolderId");
        }
        String name = McpToolHelper.getString(args, "name");
        if (name == null || name.isEmpty()) {
            return McpToolHelper.errorResult("Missing required argument: name");
        }
        // An absent key gives true, and org.json's optBoolean also falls back to true for a value
        // it cannot read as a boolean, while the strings "true" and "false" are accepted.
        boolean isFormal = args.has("isFormal") ? args.optBoolean("isFormal", true) : true;
        // The defaults 10 and 20 are the New status and Normal priority listed in the tool schema.
        int status = McpToolHelper.getInt(args, "status", 10);
        int priority = McpToolHelper.getInt(args, "priority", 20);

        // Items are appended in this order with ids 0 isFormal, 1 name, 2 description, 5 status, 4
        // priority. With only parentFolderId "12" and name "Login" given, the items are id 0 value
        // 1, id 1 "Login", id 2 "", id 5 value 10, id 4 value 20: the null description becomes an
        // empty string in addTextItem and true becomes 1.
        String json = new FormBuilder()
            .addBooleanItem(0, isFormal)
            .addTextItem(1, name)
            .addTextItem(2, McpToolHelper.getString(args, "description"))
            .addNumberItem(5, status)
            .addNumberItem(4, priority)
            .toJson();
        // The form JSON travels as the body of the request returned by withBody, and the API
        // response is wrapped by toResult like every other handler's.
        return McpToolHelper.toResult(SpecificationApi.createSpecification(sess, McpToolHelper.withBody(request, json), parentFolderId));
    }

    /**
     * Sends the full replacement set of requirement IDs, so any ID left out is unlinked; the IDs
     * travel as a JSON body while the connector index and specification ID are plain arguments.
     */
    private static JSONObject linkSpecificationToRequirements(HttpSession sess, javax.servlet.http.HttpServletRequest request, JSONObject args) {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty()) {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }
        String requirementIdsRaw = McpToolHelper.getString(args, "requirementIds");
        // Only a missing value is rejected here; an empty string passes through so the caller can
        // clear every link.
        if (requirementIdsRaw == null) {
            return McpToolHelper.errorResult("Missing required argument: requirementIds");
        }
        String connectorIndex = McpToolHelper.getString(args, "connectorIndex");
        // The raw string is split into IDs by splitIds, serialized by toJsonString and attached as
        // the body by withBody; for "3,8", IDs 3 and 8 then replace the current links.
        return McpToolHelper.toResult(SpecificationApi.linkToRequirements(sess, McpToolHelper.withBody(request, McpToolHelper.toJsonString(McpToolHelper.splitIds(requirementIdsRaw))), connectorIndex, specificationId));
    }

    /**
     * Mirrors the requirements link handler without a connector index: the test ID set given here
     * replaces the current one.
     */
    private static JSONObject linkSpecificationToTests(HttpSession sess, javax.servlet.http.HttpServletRequest request, JSONObject args) {
        String specificationId = McpToolHelper.getString(args, "specificationId");
        if (specificationId == null || specificationId.isEmpty()) {
            return McpToolHelper.errorResult("Missing required argument: specificationId");
        }
        String testIdsRaw = McpToolHelper.getString(args, "testIds");
        // As with requirementIds, an empty testIds string is allowed and only null is rejected.
        if (testIdsRaw == null) {
            return McpToolHelper.errorResult("Missing required argument: testIds");
        }
        // The argument order differs from linkToRequirements: the wrapped request first, then
        // specificationId, with no connector argument.
        return McpToolHelper.toResult(SpecificationApi.linkToTests(sess, McpToolHelper.withBody(request, McpToolHelper.toJsonString(McpToolHelper.splitIds(testIdsRaw))), specificationId));
    }
}
