package com.zenrano.xmcpserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the MCP tool groups share: tool definitions and their input schemas, reading the tool arguments, turning a
 * handler's JSON reply into a tool result, and handing a built body to a handler through a wrapped request.
 */
public class McpToolHelper
{
	/** {name, description, inputSchema{type:object, properties, required?}} */
	public static JSONObject toolDefinition(String name, String description, JSONObject properties, String[] required)
	{
		return new JSONObject().put("name", name).put("description", description).put("inputSchema", objectSchema(properties, required));
	}

	public static JSONObject objectSchema(JSONObject properties, String[] required)
	{
		JSONObject schema = new JSONObject().put("type", "object").put("properties", properties);
		if (required != null && required.length > 0)
			schema.put("required", new JSONArray(required));
		return schema;
	}

	public static JSONObject stringProperty(String description)
	{
		return new JSONObject().put("type", "string").put("description", description);
	}

	public static JSONObject booleanProperty(String description)
	{
		return new JSONObject().put("type", "boolean").put("description", description);
	}

	public static JSONObject arrayOf(String description, JSONObject items)
	{
		return new JSONObject().put("type", "array").put("description", description).put("items", items);
	}

	/** the argument as text (numbers and booleans too), null when absent or null */
	public static String getString(JSONObject arguments, String name)
	{
		Object value = arguments.opt(name);
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	/** a boolean or "true"/"false" argument, the default when absent or anything else */
	public static boolean getBoolean(JSONObject arguments, String name, boolean defaultValue)
	{
		Object value = arguments.opt(name);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false")))
			return Boolean.parseBoolean((String) value);
		return defaultValue;
	}

	/** the boolean argument as the text "true" or "false" the handlers take */
	public static String getBooleanString(JSONObject arguments, String name, boolean defaultValue)
	{
		return "" + getBoolean(arguments, name, defaultValue);
	}

	/** a number or numeric text argument, the default when absent or not a number */
	public static int getInt(JSONObject arguments, String name, int defaultValue)
	{
		try
		{
			String value = getString(arguments, name);
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/** the handler's reply (JSON text) as the tool result; a reply whose result is not success is an error */
	public static JSONObject toResult(Object reply)
	{
		String text = reply == null ? "" : reply.toString();
		String result = null;
		if (text.trim().startsWith("{"))
			result = new JSONObject(text).optString("result", null);
		return textResult(text, result != null && !result.equals("success") && !result.equals("no-content"));
	}

	public static JSONObject errorResult(String message)
	{
		return textResult(message, true);
	}

	private static JSONObject textResult(String text, boolean isError)
	{
		return new JSONObject().put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))).put("isError", isError);
	}

	/** the request with the given body in place of its own (the handlers read the body from the request) */
	public static HttpServletRequest withBody(HttpServletRequest request, String body)
	{
		return new CachedBodyRequest(request, body.getBytes(StandardCharsets.UTF_8));
	}

	/** the ids of a comma-separated list, trimmed, empty ones left out */
	public static Vector<String> splitIds(String ids)
	{
		Vector<String> result = new Vector<String>();
		for (String id : ids.split(","))
			if (id.trim().length() > 0)
				result.add(id.trim());
		return result;
	}

	/** the ids as a JSON array text */
	public static String toJsonString(Vector ids)
	{
		return new JSONArray(ids).toString();
	}

	/** [{"connectorIndex":i,"ids":[...]}, ...] — what AdminApiHandler.getNewTargets2 reads for a connector */
	public static JSONArray toTargetsList(Map<Integer, Vector> targets)
	{
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, Vector> entry : targets.entrySet())
			list.put(new JSONObject().put("connectorIndex", entry.getKey()).put("ids", new JSONArray(entry.getValue())));
		return list;
	}
}
