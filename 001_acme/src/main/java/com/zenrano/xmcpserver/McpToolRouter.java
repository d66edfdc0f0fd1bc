/*
 * Serves the MCP tools/list and tools/call requests for a session by fanning out to eight tool
 * groups. listTools2 lets each group append its definitions to one shared JSONArray. callTool2
 * offers the call to the same groups in the same order and treats a null return as "not this
 * group's tool", moving on to the next. A tool added to a group therefore appears in the list and
 * becomes callable without changes here, as long as that group both registers and dispatches it.
 */
package com.zenrano.xmcpserver;

import acme.ReportExportable;
import acme.AppContext;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.utils.CTraceUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single façade for the MCP tool-registration and tool-dispatch entry points, routing each call to
 * the tool group classes.
 */
public class McpToolRouter implements ReportExportable, IConstants
{
    // ========================================================================
    // listTools2() / callTool2() MCP façade
    // ========================================================================
    /** Returns the MCP {@code tools/list} result: all registered tool definitions. */
    public static JSONObject listTools2(HttpSession sess)
    {
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ", "[" + sess.getId() + "] MCP listTools()");

        // Groups append in this order, so the tools array begins with McpToolRegistry's
        // definitions and ends with BugToolHandler's; a new group needs both a line here and a
        // branch in callTool2.
        JSONArray tools = new JSONArray();
        McpToolRegistry.addToolDefinitions(tools);
        UserTools.registerTools(tools);
        SutMcpTools.registerSutTools(tools);
        RequirementTools.registerTools(tools);
        SpecificationTools.registerTools(tools);
        ZenraNoToolRegistry.registerTools(tools);
        CampaignToolRegistry.registerTools(tools);
        BugToolHandler.registerTools(tools);
        JSONObject result = new JSONObject();
        result.put("tools", tools);

        return result;
    }

    /**
     * Dispatches an MCP {@code tools/call}. Tries each tool group in turn and returns an error
     * result if none of them handles the tool name.
     */
    public static JSONObject callTool2(HttpSession sess, HttpServletRequest request, JSONObject data)
    {
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "{SERVER        }  ", "[" + sess.getId() + "] MCP callTool(" + data.toString() + ")");

        // A missing name becomes the empty string, and a missing or non-object arguments field
        // becomes an empty JSONObject, so every group receives non-null values.
        String toolName = data.optString("name", "");
        JSONObject args = data.optJSONObject("arguments");
        if (args == null)
        {
            args = new JSONObject();
        }

        JSONObject hookResult;
        // The first non-null result wins: if two groups declared the same tool name, only the one
        // tried earlier here would ever run.
        if ((hookResult = McpToolRegistry.dispatchTool(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = UserTools.callTool(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = SutMcpTools.dispatch(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = RequirementTools.callTool(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = SpecificationTools.invoke(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = ZenraNoToolRegistry.invokeTool(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = CampaignToolRegistry.dispatchTool(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        if ((hookResult = BugToolHandler.dispatch(sess, request, toolName, args)) != null)
        {
            return hookResult;
        }

        // Reached only when all eight groups returned null; for a name "foo" the error text is
        // "Unknown tool: foo".
        return McpToolHelper.errorResult("Unknown tool: " + toolName);
    }
}
