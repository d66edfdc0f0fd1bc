package com.zenrano.xapiserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrano.xcommon.utils.CConversionUtils;

/**
 * What the command handlers share: reading the request body and the items of a form
 * ({"form":{"formItem":[{"id":..,"name":..,"type":..,"value":..,"content":..,"parameters":..}]}},
 * items from id 1000 on being custom fields whose field id is "sourceId"), checking parameters and
 * action rights (a check answers null when it passes, else the JSON to return), and building the
 * JSON answers {"result":"success|failure|forbidden|bad-request|no-content",...}.
 */
public class ApiResponses
{
	private static final String[] CUSTOM_FIELD_TYPES = {"integer", "string", "boolean", "html", "string_choice", "date", "user", "usergroup"};
	private static final Pattern PROHIBITED_KEYWORDS = Pattern.compile("(;|--|/\\*|\\b(select|insert|update|delete|drop|alter|truncate|union|exec|create)\\b)", Pattern.CASE_INSENSITIVE);

	// ------------------------------------------------------------------ request body

	public static String readBody(HttpServletRequest request)
	{
		StringBuilder body = new StringBuilder();
		try
		{
			BufferedReader reader = request.getReader();
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0;)
				body.append(buffer, 0, n);
		}
		catch (IOException | IllegalStateException e)
		{
			return null;
		}
		return body.toString();
	}

	/** a JSON array of ids, or a list of objects carrying an id; none when the body cannot be read */
	public static Vector<Integer> parseIntegerList(String body)
	{
		try
		{
			return CConversionUtils.jsonIdListToIntegerVector(body);
		}
		catch (JSONException | NumberFormatException | NullPointerException e)
		{
			return new Vector<Integer>();
		}
	}

	public static String bodyValueOrDefault(String body, int defaultValue)
	{
		return (body == null || body.trim().length() == 0) ? "" + defaultValue : body.trim();
	}

	// ------------------------------------------------------------------ form items

	private static JSONArray formItems(String form)
	{
		return CConversionUtils.jsonConvertToArrayIfNeeded(new JSONObject(form).getJSONObject("form").get("formItem"));
	}

	/** the item of that id; none when the form cannot be read */
	private static JSONObject formItem(String form, int id)
	{
		JSONArray items;
		try
		{
			items = formItems(form);
		}
		catch (JSONException | NullPointerException e)
		{
			return null;
		}
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).optInt("id", -1) == id)
				return items.getJSONObject(i);
		return null;
	}

	/** "value" of the item, null when the form has no such item */
	public static String getFieldValue(String form, int id)
	{
		JSONObject item = formItem(form, id);
		return item == null ? null : item.optString("value");
	}

	public static String getOptionalValue(String form, int id)
	{
		String value = getFieldValue(form, id);
		return value == null ? "" : value;
	}

	/** the text content of a rich-text (html) item */
	public static String getTextFieldValue(String form, int id)
	{
		JSONObject item = formItem(form, id);
		return item == null ? null : item.optString("content");
	}

	/** the item's value as a number, -1 when the form has no such item or it holds no number */
	public static int getIntFieldValue(String form, int id)
	{
		String value = getFieldValue(form, id);
		try
		{
			return value == null ? -1 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public static boolean getBooleanField(String form, int id)
	{
		return Boolean.parseBoolean(getFieldValue(form, id));
	}

	public static String getFieldParameters(String form, int id)
	{
		JSONObject item = formItem(form, id);
		return item == null ? null : item.optString("parameters");
	}

	public static String getFieldAttribute(String form, int id, String attribute)
	{
		JSONObject item = formItem(form, id);
		return item == null ? null : item.optString(attribute);
	}

	private static String itemValue(JSONObject item)
	{
		return "html".equals(item.optString("type")) ? item.optString("content") : item.optString("value");
	}

	/** name → value of the standard items (ids below 1000); null when the form cannot be read */
	public static Hashtable parseNamesAndValues(String form)
	{
		return namesAndValues(form, false);
	}

	/** name → value of the custom-field items; null when the form cannot be read */
	public static Hashtable getCustomFields(String form)
	{
		return namesAndValues(form, true);
	}

	private static Hashtable namesAndValues(String form, boolean customFields)
	{
		try
		{
			Hashtable table = new Hashtable();
			JSONArray items = formItems(form);
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				if ((item.optInt("id", -1) >= 1000) == customFields && item.has("name"))
					table.put(item.getString("name"), itemValue(item));
			}
			return table;
		}
		catch (JSONException | NullPointerException e)
		{
			return null;
		}
	}

	/** custom field id → value of the custom-field items of one type; null when one of them is malformed */
	public static Hashtable getCustomFieldsOfType(String form, String type)
	{
		try
		{
			Hashtable table = new Hashtable();
			JSONArray items = formItems(form);
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				if (item.optInt("id", -1) < 1000 || !type.equalsIgnoreCase(item.optString("type")))
					continue;
				String value = itemValue(item);
				if (type.equals("integer") && value.length() > 0)
					Integer.parseInt(value.trim());
				table.put(Integer.parseInt(item.getString("sourceId").trim()), value);
			}
			return table;
		}
		catch (JSONException | NumberFormatException | NullPointerException e)
		{
			return null;
		}
	}

	/** the form when every custom field can be read under its type, else null */
	public static String validateFieldTypes(String form)
	{
		for (String type : CUSTOM_FIELD_TYPES)
			if (getCustomFieldsOfType(form, type) == null)
				return null;
		return form;
	}

	public static boolean sameNamesAndValues(Hashtable previous, Hashtable current)
	{
		return previous.equals(current);
	}

	public static boolean equalCustomFields(Hashtable previous, Hashtable current)
	{
		return previous.equals(current);
	}

	/** number of objects listed in a JSON answer ({"...":{"object":[..]}}) */
	public static int countObjects(String json)
	{
		return json == null ? 0 : CConversionUtils.jsonIdListToIntegerVector(json).size();
	}

	// ------------------------------------------------------------------ parameter checks

	private static String missing(String name, String value)
	{
		return (value == null || value.length() == 0) ? invalidRequest(name + " is missing!") : null;
	}

	public static String checkIdParameter(String name, String value)
	{
		String error = missing(name, value);
		if (error != null)
			return error;
		try
		{
			Integer.parseInt(value.trim());
			return null;
		}
		catch (NumberFormatException e)
		{
			return invalidRequest(name + " must be an integer!");
		}
	}

	public static String checkShort(String name, String value)
	{
		String error = missing(name, value);
		if (error != null)
			return error;
		try
		{
			Short.parseShort(value.trim());
			return null;
		}
		catch (NumberFormatException e)
		{
			return invalidRequest(name + " must be a short integer!");
		}
	}

	public static String checkBooleanParameter(String name, String value)
	{
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || "0".equals(value) || "1".equals(value))
			return null;
		return invalidRequest(name + " must be true, false, 0 or 1!");
	}

	/** a date of the form yyyy-MM-dd HH:mm:ss */
	public static String checkDate(String name, String value)
	{
		String error = missing(name, value);
		if (error != null)
			return error;
		return value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? null : invalidRequest(name + " must be a date (yyyy-MM-dd HH:mm:ss)!");
	}

	/** milliseconds */
	public static String checkTimestamp(String name, String value)
	{
		String error = missing(name, value);
		if (error != null)
			return error;
		try
		{
			Long.parseLong(value.trim());
			return null;
		}
		catch (NumberFormatException e)
		{
			return invalidRequest(name + " must be a timestamp!");
		}
	}

	public static String checkIntegerList(String name, Vector values)
	{
		return checkIntegerList(name, values, false);
	}

	/** every element an integer; an empty list only when emptyAllowed */
	public static String checkIntegerList(String name, Vector values, boolean emptyAllowed)
	{
		if (values == null || (values.isEmpty() && !emptyAllowed))
			return invalidRequest(name + " is missing!");
		for (Object value : values)
		{
			String error = checkIdParameter(name, value == null ? null : "" + value);
			if (error != null)
				return error;
		}
		return null;
	}

	/** as many names as ids, each name not empty (kind: "campaign", "sut"...) */
	public static String checkIdsAndNames(String kind, Vector ids, Vector names)
	{
		String error = checkIntegerList(kind + "Ids", ids);
		if (error != null)
			return error;
		if (names == null || names.size() != ids.size())
			return invalidRequest("as many " + kind + " names as " + kind + " ids are expected!");
		for (Object name : names)
			if ((error = checkNotEmpty(kind + "Name", name == null ? null : "" + name)) != null)
				return error;
		return null;
	}

	public static String checkNotEmpty(String name, String value)
	{
		return (value == null || value.trim().length() == 0) ? invalidRequest(name + " must be not-empty!") : null;
	}

	public static String checkNotEmpty(String name, String value, int maxLength)
	{
		String error = checkNotEmpty(name, value);
		if (error == null && value.length() > maxLength)
			return invalidRequest(name + " must not be longer than " + maxLength + " characters!");
		return error;
	}

	/** a tree filter is put in SQL: it may be absent, but it may not hold SQL keywords */
	public static String checkTreeFilter(String name, String value)
	{
		if (value != null && PROHIBITED_KEYWORDS.matcher(value).find())
			return invalidRequest(name + " contains prohibited keywords!");
		return null;
	}

	private static String checkAmong(String name, String value, String... allowed)
	{
		for (String candidate : allowed)
			if (candidate.equals(value))
				return null;
		return invalidRequest(name + " has an invalid value!");
	}

	/** the type of a custom field, as its tables table_cust_&lt;type&gt; and table_cust_&lt;type&gt;_value name it */
	public static String checkCustomFieldType(String name, String value)
	{
		return checkAmong(name, value, "boolean", "choice", "date", "html", "integer", "string", "user", "usergroup");
	}

	/** a test/testcase result code */
	public static String checkResultValue(String name, String value)
	{
		return checkShort(name, value);
	}

	public static String checkFilename(String name, String value)
	{
		String error = checkNotEmpty(name, value);
		if (error == null && (value.contains("..") || value.contains("/") || value.contains("\\")))
			return invalidRequest(name + " must be a plain file name!");
		return error;
	}

	public static String checkImportFormat(String name, String value)
	{
		return checkShort(name, value);
	}

	public static String checkNodeType(String name, String value)
	{
		return checkShort(name, value);
	}

	/** exploratory-session attributes by the type names ConnectionRecovery.parseTypeName reads (see changeAttribute) */
	public static String checkAttributeTypeParameter(String name, String value)
	{
		return checkAmong(name, value, "string", "integer", "boolean");
	}

	// ------------------------------------------------------------------ rights

	/** true when the session's user holds the action right */
	public static boolean hasRight(HttpSession session, int rightId)
	{
		Vector rights = (Vector) session.getAttribute("user_rights_actions");
		return rights != null && rights.contains(Integer.valueOf(rightId));
	}

	public static String checkRight(HttpSession session, int rightId)
	{
		return hasRight(session, rightId) ? null : forbidden("You are not allowed to perform this operation (right " + rightId + ")!");
	}

	// ------------------------------------------------------------------ answers

	private static String answer(String result, String name, Object value)
	{
		JSONObject json = new JSONObject().put("result", result);
		if (name != null)
			json.put(name, value);
		return json.toString();
	}

	public static String successResponse()
	{
		return answer("success", null, null);
	}

	public static String genericErrorResponse()
	{
		return answer("failure", null, null);
	}

	public static String error(String message)
	{
		return answer("failure", "message", message);
	}

	/** a failed step of an operation: its return code and what failed */
	public static String errorWithCode(int code, String message)
	{
		return new JSONObject(error(message)).put("code", code).toString();
	}

	public static String forbidden(String message)
	{
		return answer("forbidden", "message", message);
	}

	public static String invalidRequest(String message)
	{
		return answer("bad-request", "message", message);
	}

	/** nothing done, nothing to send back */
	public static String jsonNothingToDo()
	{
		return answer("no-content", null, null);
	}

	/** nothing to send back, and why */
	public static String info(String message)
	{
		return answer("no-content", "message", message);
	}

	/** return code of a database operation: negative = failure */
	public static String result(int code)
	{
		return code >= 0 ? successResponse() : errorWithCode(code, "Operation failed");
	}

	/** id of a created or found item: not positive = failure */
	public static String intResponse(int id)
	{
		return id > 0 ? answer("success", "id", id) : errorWithCode(id, "Operation failed");
	}

	public static String valueResponse(Object value, String name)
	{
		return answer("success", name, value);
	}

	public static String formatIdList(Vector ids)
	{
		return answer("success", "ids", new JSONArray(ids));
	}

	public static String textResponse(String text)
	{
		return answer("success", "text", text);
	}

	public static String longTaskStarted(String longTaskId)
	{
		return answer("success", "longTaskId", longTaskId);
	}

	/** code, message and the two values the operation reports (e.g. old and new name) */
	public static String statusWithDetails(int code, String message, String value1, String value2)
	{
		return new JSONObject().put("result", code >= 0 ? "success" : "failure").put("message", message)
				.put("values", new JSONArray().put(value1).put(value2)).toString();
	}

	/** counters of a file import */
	public static String buildResponse(int inserted, int failed, int updated, int skipped)
	{
		return new JSONObject().put("result", "success").put("inserted", inserted).put("failed", failed).put("updated", updated)
				.put("skipped", skipped).toString();
	}

	public static String buildResponse(int inserted, int failed, int updated, int skipped, short importType)
	{
		return new JSONObject(buildResponse(inserted, failed, updated, skipped)).put("importType", importType).toString();
	}

	public static boolean isSuccess(String json)
	{
		try
		{
			return "success".equals(new JSONObject(json).optString("result"));
		}
		catch (JSONException | NullPointerException e)
		{
			return false;
		}
	}

	/** an answer whose result is not success (data without a result is no failure) */
	public static boolean isFailure(String json)
	{
		try
		{
			String result = new JSONObject(json).optString("result", "success");
			return !result.equals("success") && !result.equals("change_password");
		}
		catch (JSONException | NullPointerException e)
		{
			return false;
		}
	}

	public static String toJsonArray(Vector values)
	{
		return new JSONArray(values).toString();
	}

	/** how a session is named in the traces */
	public static String getSessionLabel(HttpSession session)
	{
		return session == null ? "no session" : session.getId() + "/" + session.getAttribute("user_name");
	}
}
