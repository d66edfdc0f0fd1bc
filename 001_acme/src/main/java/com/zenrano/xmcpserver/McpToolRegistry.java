/*
 * Adds two tool definitions, server info and database schema, to a caller-supplied array and maps
 * a tool call by name to the handler that builds its result. It returns null for any other name,
 * and each handler wraps an admin-API result through McpToolHelper.toResult.
 */
package com.zenrano.xmcpserver;

import com.zenrano.xapiserver.AdminApiHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP server tools: adds the server info and database schema tool
 * definitions, and routes a "tools/call" request for them to the right handler.
 */
public class McpToolRegistry
{
    public static void addToolDefinitions(JSONArray tools)
    {
        // An empty properties object defines a tool that takes no arguments, and the null last
        // argument sets no required list.
        tools.put(McpToolHelper.toolDefinition("zenrano_get_info", "Get ZenraNo server/license info (version, enabled users vs. license, plugin status).", new JSONObject(), null));

        JSONObject properties = new JSONObject();

        // The filter is optional, so the schema tool is usable with no arguments at all.
        properties.put("tableNameFilter", McpToolHelper.stringProperty("Optional case-insensitive substring filter on table name (e.g. \"defect\" matches table_defect, table_defect_content, ...). Omit to return the full schema (230+ tables)."));

        tools.put(McpToolHelper.toolDefinition("zenrano_get_database_schema",
            "Get the ZenraNo database schema as SQL DDL (CREATE TABLE / ALTER TABLE statements), extracted from this server's own MariaDB creation script. Useful for understanding table/column names and relationships before writing a SQL report or a custom integration.",
            properties, null));
    }

    public static JSONObject dispatchTool(HttpSession session, HttpServletRequest request, String name, JSONObject arguments)
    {
        // Names are matched exactly and case-sensitively; null is returned for any name this class
        // does not define.
        if("zenrano_get_info".equals(name))
            return McpToolRegistry.getServerInfo();

        if("zenrano_get_database_schema".equals(name))
            return McpToolRegistry.getDatabaseSchema(arguments);

        return null;
    }

    private static JSONObject getServerInfo()
    {
        return McpToolHelper.toResult(AdminApiHandler.buildSystemStatusJson());
    }

    private static JSONObject getDatabaseSchema(JSONObject arguments)
    {
        // The filter value is passed through unchanged, so filtering and the case where it is
        // absent are left to the schema builder.
        return McpToolHelper.toResult(AdminApiHandler.getSchemaScript(McpToolHelper.getString(arguments, "tableNameFilter")));
    }
}
