package com.zenrano.xmcpserver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MCP resources (resources/list, resources/read). The server publishes none: every tool reaches its data
 * through tools/call, so the list is empty and any uri is unknown.
 */
public class RequirementCacheStore
{
	public static JSONObject listResources(HttpSession session)
	{
		return new JSONObject().put("resources", new JSONArray());
	}

	/** unknown uri: the servlet answers the exception as an internal error with this message */
	public static JSONObject readResource(HttpSession session, HttpServletRequest request, JSONObject params)
	{
		throw new IllegalArgumentException("Unknown resource: " + params.optString("uri"));
	}
}
