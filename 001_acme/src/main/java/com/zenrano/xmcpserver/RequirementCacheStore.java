package com.zenrano.xmcpserver;

import com.zenrano.xapiserver.RequirementApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The MCP resources (resources/list, resources/read): the requirements of the requirement tree the session's user sees,
 * one resource per requirement (zenrano://requirements/&lt;connector index&gt;/&lt;id&gt;), read as the requirement details.
 */
public class RequirementCacheStore
{
	private static final Pattern URI = Pattern.compile("zenrano://requirements/(\\d+)/(\\d+)");

	public static JSONObject listResources(HttpSession session)
	{
		JSONArray resources = new JSONArray();
		addRequirements(new JSONTokener(RequirementApi.getRequirementsTree2(session, "", "false", null, null)).nextValue(), resources);
		return new JSONObject().put("resources", resources);
	}

	/** the requirement nodes ("type":"r") of the tree, at any depth */
	private static void addRequirements(Object node, JSONArray resources)
	{
		if (node instanceof JSONArray)
			for (Object child : (JSONArray) node)
				addRequirements(child, resources);
		else if (node instanceof JSONObject)
		{
			JSONObject item = (JSONObject) node;
			if ("r".equals(item.optString("type")))
				resources.put(new JSONObject().put("uri", "zenrano://requirements/" + item.optInt("cIndex") + "/" + item.get("id")).put("name", item.optString("name")).put("mimeType", "application/json"));
			addRequirements(item.opt("childs"), resources);
		}
	}

	/** unknown uri (or no such requirement): the servlet answers the exception as an internal error with this message */
	public static JSONObject readResource(HttpSession session, HttpServletRequest request, JSONObject params)
	{
		Matcher uri = URI.matcher(params.optString("uri"));
		String details = uri.matches() ? RequirementApi.getRequirementDetails(session, uri.group(1), uri.group(2), "false") : null;
		if (details == null || new JSONObject(details).optString("result").equals("failure"))
			throw new IllegalArgumentException("Unknown resource: " + params.optString("uri"));
		return new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("uri", uri.group()).put("mimeType", "application/json").put("text", details)));
	}
}
