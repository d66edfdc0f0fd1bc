/*
 * Static helpers grouped by format, with no shared state; each call builds its result fresh. The
 * readers that do not go through jsonValue throw on malformed input (NumberFormatException,
 * JSONException). The session and SNMP readers go through jsonValue and return nothing instead.
 * The JSON readers find their lists by key at the root or through the depth-first search in
 * findAll, and they treat a single object as a one-item array through jsonConvertToArrayIfNeeded.
 * The pseudo-HTML converters share the IMG pattern and the toMarkup/fromMarkup pair, which differ
 * per tracker only in their delimiter strings.
 */
package com.zenrano.xcommon.utils;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CResultsStats;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndValueDescriptor;
import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conversions between delimited strings, vectors, XML, JSON and the product's rich text
 * ("pseudo-HTML": HTML whose images are written [img]attachmentId_fileName[/img]).
 * JSON maps exchanged between server and agent are objects keyed by id:
 * {"12":[{"type":1,"name":"n","value":"v"}]}, {"12":[3,4]}, {"12":3}, {"12":[{"id":3,"name":"n"}]}.
 * Database types: 1 MySQL, 2 Oracle, 3 SQL Server, 4 MariaDB.
 */
public class CConversionUtils
{
	/** Oracle refuses IN lists of more than 1000 items */
	public static final int ORACLE_IN_CLAUSE_LIMIT = 1000;

	// ---------------------------------------------------------------- delimited strings and vectors

	public static Vector<String> delimitedStringToStringVector(String text)
	{
		return delimitedStringToStringVector(text, ",", false);
	}

	public static Vector<String> delimitedStringToStringVector(String text, String delimiter)
	{
		return delimitedStringToStringVector(text, delimiter, false);
	}

	/** tokens are trimmed; empty tokens are dropped unless keepEmptyTokens (names keep their position) */
	public static Vector<String> delimitedStringToStringVector(String text, String delimiter, boolean keepEmptyTokens)
	{
		Vector<String> vector = new Vector<String>();
		// Null or empty text gives an empty vector rather than a single empty token.
		if (text == null || text.length() == 0)
			return vector;
		// The delimiter is quoted, so "|" or "." split literally. The limit -1 keeps trailing
		// empty tokens, so "a,,b," gives [a, "", b, ""] with keepEmptyTokens and [a, b] without
		// it.
		for (String token : text.split(java.util.regex.Pattern.quote(delimiter), -1))
			if (keepEmptyTokens || token.trim().length() > 0)
				vector.add(token.trim());
		return vector;
	}

	public static Vector<Integer> delimitedStringToIntegerVector(String text)
	{
		return delimitedStringToIntegerVector(text, ",");
	}

	public static Vector<Integer> delimitedStringToIntegerVector(String text, String delimiter)
	{
		// Each token must parse as an int, otherwise NumberFormatException is thrown; " 1, 2 ,,3"
		// gives [1, 2, 3].
		return vectorStringToVectorInt(delimitedStringToStringVector(text, delimiter));
	}

	public static Vector<Short> delimitedStringToShortVector(String text)
	{
		Vector<Short> vector = new Vector<Short>();
		// Short.valueOf throws on a non-numeric token or on one outside -32768..32767.
		for (String token : delimitedStringToStringVector(text))
			vector.add(Short.valueOf(token));
		return vector;
	}

	/** elements joined with "," */
	public static String vectorToDelimitedString(Vector vector)
	{
		// No spacing or escaping is added: [1, 2, 3] gives "1,2,3", and an empty vector gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vector.size(); i++)
			sb.append(i > 0 ? "," : "").append(vector.get(i));
		return sb.toString();
	}

	public static Vector<Integer> vectorStringToVectorInt(Vector<String> vector)
	{
		Vector<Integer> integers = new Vector<Integer>();
		for (String element : vector)
			integers.add(Integer.valueOf(element.trim()));
		return integers;
	}

	public static Vector<String> vectorIntToVectorString(Vector<Integer> vector)
	{
		Vector<String> strings = new Vector<String>();
		for (Integer element : vector)
			strings.add("" + element);
		return strings;
	}

	public static Vector hashtableKeysToVector(Hashtable table)
	{
		// A snapshot of the keys at call time, in the table's iteration order.
		return new Vector(table.keySet());
	}

	/**
	 * SQL condition "column IN (..)" (or NOT IN) for the ids, cut into IN lists joined by OR (AND for
	 * NOT IN) where the database limits the list size (Oracle). An empty list matches nothing (IN) or
	 * everything (NOT IN).
	 */
	public static String splitVectorIntegerToMultipleInClause(short dbType, Vector ids, String column)
	{
		return splitVectorIntegerToMultipleInClause(dbType, ids, column, false);
	}

	public static String splitVectorIntegerToMultipleInClause(short dbType, Vector ids, String column, boolean not)
	{
		// "IN ()" is not valid SQL, so an empty list becomes a constant condition instead.
		if (ids == null || ids.size() == 0)
			return not ? "1=1" : "1=0";
		// Only dbType 2 is chunked; every other type gets one list holding all the ids. For
		// example, 2500 ids on Oracle give the chunks 0..999, 1000..1999 and 2000..2499, that is
		// "(c IN (..) OR c IN (..) OR c IN (..))".
		int chunkSize = dbType == 2 ? ORACLE_IN_CLAUSE_LIMIT : ids.size();
		StringBuilder sb = new StringBuilder("(");
		for (int from = 0; from < ids.size(); from += chunkSize)
		{
			// For NOT IN the chunks are joined with AND, since an id must be absent from every
			// chunk.
			if (from > 0)
				sb.append(not ? " AND " : " OR ");
			sb.append(column).append(not ? " NOT IN (" : " IN (")
				.append(vectorToDelimitedString(new Vector(ids.subList(from, Math.min(ids.size(), from + chunkSize))))).append(")");
		}
		// The outer parentheses keep the OR chain together when the caller ANDs it with other
		// conditions.
		return sb.append(")").toString();
	}

	/** ratio 0..1 as a percentage with the given number of decimals, e.g. (0.12345, 2) gives "12.35" */
	public static String roundPercentageToString(double ratio, int decimals)
	{
		// NaN and infinities, such as 0/0 from an empty total, print as zero with the requested
		// decimals, for example "0.00" for 2.
		if (Double.isNaN(ratio) || Double.isInfinite(ratio))
			return BigDecimal.ZERO.setScale(decimals).toPlainString();
		// Rounds half up on the decimal form of the product (BigDecimal.valueOf uses
		// Double.toString); toPlainString keeps the result free of exponent notation.
		return BigDecimal.valueOf(ratio * 100).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/** bytes as upper-case hexadecimal text */
	public static String byteArrayToByteArrayString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	public static String byteArrayToString(byte[] bytes)
	{
		// Always decodes as UTF-8, whatever the platform default.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- XML

	/** XML text to JSON text; attribute values stay strings (readers use getString) */
	public static String xmlToJson(String xml)
	{
		// A leading BOM is removed before parsing. keepStrings=true keeps a value such as "007" as
		// the string "007" instead of the number 7.
		return XML.toJSONObject(CXmlDocumentFactory.removeBOMIfAnyFromXmlContent(xml), true).toString();
	}

	/** readOnly: every form item is turned read-only first */
	public static String xmlToJson(String xml, boolean readOnly)
	{
		return xmlToJson(readOnly ? formToReadOnlyForm(xml) : xml);
	}

	public static String xmlToJson(Node node)
	{
		// Serialises the node back to text first, so the same BOM removal and string-keeping rules
		// apply.
		return xmlToJson(CXmlDocumentFactory.nodeToString(node));
	}

	public static String formToReadOnlyForm(String formXml)
	{
		// A plain text replacement: only the exact form readOnly="false" with double quotes is
		// switched; single quotes or extra spaces are left as they are.
		return formXml.replace("readOnly=\"false\"", "readOnly=\"true\"");
	}

	/** the attribute of every element carrying it */
	public static Vector<String> xmlListToStringVector(String xml, String attribute)
	{
		Vector<String> vector = new Vector<String>();
		// The XPath //@attr matches the attribute on any element at any depth; a null node list
		// gives an empty vector.
		NodeList nodes = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml), "//@" + attribute);
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			vector.add(nodes.item(i).getNodeValue());
		return vector;
	}

	public static Vector<Integer> xmlListToIntegerVector(String xml, String attribute)
	{
		return vectorStringToVectorInt(xmlListToStringVector(xml, attribute));
	}

	/** as above, keeping only the ids not below minimumId */
	public static Vector<Integer> xmlListToIntegerVector(String xml, String attribute, int minimumId)
	{
		Vector<Integer> vector = new Vector<Integer>();
		// For example, ids 3, 12 and 40 with minimumId 10 give [12, 40].
		for (Integer id : xmlListToIntegerVector(xml, attribute))
			if (id >= minimumId)
				vector.add(id);
		return vector;
	}

	/** the attribute of every <object> element */
	public static Vector<Integer> xmlObjectsToIntegerVector(String xml, String attribute)
	{
		Vector<Integer> vector = new Vector<Integer>();
		// Unlike xmlListToIntegerVector, only the attributes of elements named object count.
		NodeList nodes = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml), "//object/@" + attribute);
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			vector.add(Integer.valueOf(nodes.item(i).getNodeValue().trim()));
		return vector;
	}

	/** keyAttribute → valueAttribute of every element carrying the key attribute */
	public static Hashtable<String, String> xmlListToStringStringHashtable(String xml, String keyAttribute, String valueAttribute)
	{
		Hashtable<String, String> table = new Hashtable<String, String>();
		// An element with the key attribute but without the value attribute maps to "". A repeated
		// key keeps the last value found.
		NodeList nodes = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml), "//*[@" + keyAttribute + "]");
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
		{
			Node value = nodes.item(i).getAttributes().getNamedItem(valueAttribute);
			table.put(nodes.item(i).getAttributes().getNamedItem(keyAttribute).getNodeValue(), value == null ? "" : value.getNodeValue());
		}
		return table;
	}

	/** integer values of the attribute nodes whose element is named elementName */
	public static Vector<Integer> integerNodeListToVector(String elementName, NodeList attributeNodes)
	{
		Vector<Integer> vector = new Vector<Integer>();
		for (int i = 0; attributeNodes != null && i < attributeNodes.getLength(); i++)
		{
			Attr attribute = (Attr) attributeNodes.item(i);
			// Each node must be an Attr, otherwise the cast throws ClassCastException; attributes
			// of other elements are skipped.
			if (attribute.getOwnerElement().getNodeName().equals(elementName))
				vector.add(Integer.valueOf(attribute.getValue().trim()));
		}
		return vector;
	}

	// ---------------------------------------------------------------- JSON

	/** a JSONArray as is, a JSONObject wrapped in an array, anything else null */
	public static JSONArray jsonConvertToArrayIfNeeded(Object object)
	{
		// Lets readers accept either a single object or a list, as XML.toJSONObject produces for
		// one repeated element versus several.
		if (object instanceof JSONArray)
			return (JSONArray) object;
		if (object instanceof JSONObject)
			return new JSONArray().put(object);
		return null;
	}

	/** value of the index-th item of {"form":{"formItem":[..]}} */
	public static String getJsonformItemValue(String json, int index)
	{
		// A missing form, a formItem that is neither an object nor an array, or an index out of
		// range throws; a missing value gives "".
		return jsonConvertToArrayIfNeeded(new JSONObject(json).getJSONObject("form").get("formItem")).getJSONObject(index).optString("value");
	}

	public static Vector<Integer> jsonIdListToIntegerVector(String json)
	{
		return jsonIdListToIntegerVector(json, "object");
	}

	/** ids of the elements named tag ({"list":{"object":[{"id":"1"},..]}}), or of a plain array of ids */
	public static Vector<Integer> jsonIdListToIntegerVector(String json, String tag)
	{
		Vector<Integer> vector = new Vector<Integer>();
		Object root = new JSONTokener(json).nextValue();
		// A root array is read directly as the ids. Otherwise the first tag found depth-first
		// supplies them, so {"list":{"object":[{"id":"1"},{"id":"2"}]}} gives [1, 2].
		JSONArray elements = root instanceof JSONArray ? (JSONArray) root : findAll(root, tag);
		for (int i = 0; i < elements.length(); i++)
		{
			Object element = elements.get(i);
			// Objects give their id (getInt also reads "1" as 1); other elements are parsed from
			// their text, so ["3", 4] gives [3, 4].
			vector.add(element instanceof JSONObject ? ((JSONObject) element).getInt("id") : Integer.parseInt(("" + element).trim()));
		}
		return vector;
	}

	/** the attribute of every element named tag, e.g. ("user", "email") */
	public static Vector<String> jsonListToStringVector(String json, String tag, String attribute)
	{
		Vector<String> vector = new Vector<String>();
		// The elements must be objects (getJSONObject throws otherwise); a missing attribute gives
		// "".
		JSONArray elements = findAll(new JSONTokener(json).nextValue(), tag);
		for (int i = 0; i < elements.length(); i++)
			vector.add(elements.getJSONObject(i).optString(attribute));
		return vector;
	}

	public static Vector<CIdAndNameDescriptor> jsonObjectsToIdAndNameVector(String json)
	{
		Vector<CIdAndNameDescriptor> vector = new Vector<CIdAndNameDescriptor>();
		JSONArray elements = findAll(new JSONTokener(json).nextValue(), "object");
		for (int i = 0; i < elements.length(); i++)
			vector.add(new CIdAndNameDescriptor(elements.getJSONObject(i).getInt("id"), elements.getJSONObject(i).optString("name")));
		return vector;
	}

	public static Hashtable<Integer, Vector<CIdAndNameDescriptor>> jsonHashtableToIntegerCIdAndNameHashtable(String json)
	{
		Hashtable<Integer, Vector<CIdAndNameDescriptor>> table = new Hashtable<Integer, Vector<CIdAndNameDescriptor>>();
		JSONObject root = new JSONObject(json);
		// Keys must be integer text, since Integer.valueOf parses them. A value that is neither an
		// object nor an array gives an empty vector.
		for (String key : root.keySet())
		{
			Vector<CIdAndNameDescriptor> vector = new Vector<CIdAndNameDescriptor>();
			JSONArray elements = jsonConvertToArrayIfNeeded(root.get(key));
			for (int i = 0; elements != null && i < elements.length(); i++)
				vector.add(new CIdAndNameDescriptor(elements.getJSONObject(i).getInt("id"), elements.getJSONObject(i).optString("name")));
			table.put(Integer.valueOf(key), vector);
		}
		return table;
	}

	public static Hashtable<Integer, Vector<CNameAndValueDescriptor>> jsonHashtableToIntegerCNameAndValueHashtable(String json)
	{
		Hashtable<Integer, Vector<CNameAndValueDescriptor>> table = new Hashtable<Integer, Vector<CNameAndValueDescriptor>>();
		JSONObject root = new JSONObject(json);
		for (String key : root.keySet())
		{
			Vector<CNameAndValueDescriptor> vector = new Vector<CNameAndValueDescriptor>();
			// Same layout as the id-and-name table; a missing name or value gives "".
			JSONArray elements = jsonConvertToArrayIfNeeded(root.get(key));
			for (int i = 0; elements != null && i < elements.length(); i++)
				vector.add(new CNameAndValueDescriptor(elements.getJSONObject(i).optString("name"), elements.getJSONObject(i).optString("value")));
			table.put(Integer.valueOf(key), vector);
		}
		return table;
	}

	/** {"12":[3,4]} → 12 → CIdArrayDescriptor([3,4]) */
	public static HashMap<Integer, CIdArrayDescriptor> jsonToHashmapIdIdArray(String json)
	{
		HashMap<Integer, CIdArrayDescriptor> map = new HashMap<Integer, CIdArrayDescriptor>();
		JSONObject root = new JSONObject(json);
		for (String key : root.keySet())
		{
			ArrayList<Integer> ids = new ArrayList<Integer>();
			Object value = root.get(key);
			// A single number is treated as a one-item list, so {"12":3} gives 12 → [3].
			JSONArray elements = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
			for (int i = 0; i < elements.length(); i++)
				ids.add(elements.getInt(i));
			map.put(Integer.valueOf(key), new CIdArrayDescriptor(ids));
		}
		return map;
	}

	/** {"12":3} → 12 → CIdDescriptor(3) */
	public static HashMap<Integer, CIdDescriptor> jsonToHashmapIdId(String json)
	{
		HashMap<Integer, CIdDescriptor> map = new HashMap<Integer, CIdDescriptor>();
		JSONObject root = new JSONObject(json);
		for (String key : root.keySet())
			map.put(Integer.valueOf(key), new CIdDescriptor(root.getInt(key)));
		return map;
	}

	public static HashMap<Integer, Vector<CTestAttribute>> jsonToHashmapTestAttributes(String json)
	{
		HashMap<Integer, Vector<CTestAttribute>> map = new HashMap<Integer, Vector<CTestAttribute>>();
		JSONObject root = new JSONObject(json);
		for (String key : root.keySet())
		{
			Vector<CTestAttribute> vector = new Vector<CTestAttribute>();
			// Values must be arrays here; unlike in the session readers, a single object throws.
			JSONArray elements = root.getJSONArray(key);
			for (int i = 0; i < elements.length(); i++)
			{
				JSONObject element = elements.getJSONObject(i);
				short type = (short) element.getInt("type");
				// The JSON carries no editable flag, so attributes read back are always
				// non-editable.
				vector.add(new CTestAttribute(type, element.getString("name"), typedValue(type, element), false));
			}
			map.put(Integer.valueOf(key), vector);
		}
		return map;
	}

	public static HashMap<Integer, Vector<CTestcaseParam>> jsonToHashmapTestcaseParams(String json)
	{
		HashMap<Integer, Vector<CTestcaseParam>> map = new HashMap<Integer, Vector<CTestcaseParam>>();
		JSONObject root = new JSONObject(json);
		for (String key : root.keySet())
		{
			Vector<CTestcaseParam> vector = new Vector<CTestcaseParam>();
			JSONArray elements = root.getJSONArray(key);
			for (int i = 0; i < elements.length(); i++)
			{
				JSONObject element = elements.getJSONObject(i);
				short type = (short) element.getInt("type");
				vector.add(new CTestcaseParam(type, element.getString("name"), typedValue(type, element)));
			}
			map.put(Integer.valueOf(key), vector);
		}
		return map;
	}

	public static String hashmapTestAttributesToJson(HashMap<Integer, Vector<CTestAttribute>> map)
	{
		JSONObject root = new JSONObject();
		for (Map.Entry<Integer, Vector<CTestAttribute>> entry : map.entrySet())
		{
			JSONArray elements = new JSONArray();
			for (CTestAttribute attribute : entry.getValue())
				elements.put(new JSONObject().put("type", attribute.getType()).put("name", attribute.getName()).put("value", attribute.getValue()));
			root.put("" + entry.getKey(), elements);
		}
		return root.toString();
	}

	public static String hashmapTestcaseParamsToJson(HashMap<Integer, Vector<CTestcaseParam>> map)
	{
		JSONObject root = new JSONObject();
		for (Map.Entry<Integer, Vector<CTestcaseParam>> entry : map.entrySet())
		{
			JSONArray elements = new JSONArray();
			for (CTestcaseParam param : entry.getValue())
				elements.put(new JSONObject().put("type", param.getType()).put("name", param.getName()).put("value", param.getValue()));
			root.put("" + entry.getKey(), elements);
		}
		return root.toString();
	}

	public static String resultsStatsToJson(CResultsDescriptor stats)
	{
		// The key names must match jsonToResultsStats, which needs all five.
		return new JSONObject().put("success", stats.nbSuccess).put("failure", stats.nbFailure).put("indefinite", stats.nbIndefinite)
			.put("notExecuted", stats.nbNotExecuted).put("notExecutable", stats.nbNotExecutable).toString();
	}

	public static CResultsStats jsonToResultsStats(String json)
	{
		JSONObject root = new JSONObject(json);
		// Every key is required; a missing one throws JSONException.
		return new CResultsStats(root.getInt("success"), root.getInt("failure"), root.getInt("indefinite"), root.getInt("notExecuted"),
			root.getInt("notExecutable"));
	}

	/**
	 * {"12":[{"id":3,"type":1,"value":"v"}]} (test id → attributes) split by type (1 string, 2 integer,
	 * 3 boolean) into tables test id → (attribute id → value); booleans are stored 1/0. A text that cannot be read has none.
	 */
	public static void jsonToSessionAttributes(String json, Hashtable booleanTable, Hashtable integerTable, Hashtable stringTable)
	{
		Object value = jsonValue(json);
		// A text that is not a JSON object, or not JSON at all, is read as an empty object,
		// leaving the tables untouched.
		JSONObject root = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
		for (String testId : root.keySet())
		{
			JSONArray elements = jsonConvertToArrayIfNeeded(root.get(testId));
			for (int i = 0; elements != null && i < elements.length(); i++)
			{
				JSONObject element = elements.getJSONObject(i);
				// Any type other than 2 or 3, type 1 included, goes to the string table.
				Hashtable table = typedTable(element.getInt("type"), booleanTable, integerTable, stringTable);
				Hashtable testTable = (Hashtable) table.get(Integer.valueOf(testId));
				// Creates the per-test table on first use, so attributes of one test spread over
				// several elements end up together.
				if (testTable == null)
					table.put(Integer.valueOf(testId), testTable = new Hashtable());
				// For example, {"12":[{"id":3,"type":3,"value":"true"}]} puts 12 → {3 → "1"} into
				// booleanTable; a repeated id keeps the last value.
				testTable.put(Integer.valueOf(element.getInt("id")), storedValue(element));
			}
		}
	}

	/** [{"id":3,"type":1,"value":"v"}] split by type into tables param id → value; booleans are stored 1/0; none from a text that cannot be read */
	public static void jsonToSessionParams(String json, Hashtable booleanTable, Hashtable integerTable, Hashtable stringTable)
	{
		JSONArray elements = jsonConvertToArrayIfNeeded(jsonValue(json));
		for (int i = 0; elements != null && i < elements.length(); i++)
		{
			JSONObject element = elements.getJSONObject(i);
			// A single object counts as a one-item list. For example,
			// {"id":5,"type":2,"value":"7"} gives 5 → "7" in integerTable, kept as text.
			typedTable(element.getInt("type"), booleanTable, integerTable, stringTable).put(Integer.valueOf(element.getInt("id")), storedValue(element));
		}
	}

	/** [{"class":"c","subclass":"s","value":"v"}] → list of String[] {class, subclass, value}; none from a text that cannot be read */
	public static List<String[]> jsonToSnmpResultBinding(String json)
	{
		List<String[]> bindings = new ArrayList<String[]>();
		JSONArray elements = jsonConvertToArrayIfNeeded(jsonValue(json));
		for (int i = 0; elements != null && i < elements.length(); i++)
		{
			JSONObject element = elements.getJSONObject(i);
			// A missing member gives "", never null, in each of the three slots.
			bindings.add(new String[] {element.optString("class"), element.optString("subclass"), element.optString("value")});
		}
		return bindings;
	}

	/** the JSON value the text holds, null when it holds none (empty, absent or no JSON) */
	private static Object jsonValue(String json)
	{
		try
		{
			// JSONTokener throws NullPointerException on null text, and empty text throws
			// JSONException; both are caught, so either reads as no value.
			return new JSONTokener(json).nextValue();
		}
		catch (JSONException | NullPointerException e)
		{
			return null;
		}
	}

	private static Object typedValue(short type, JSONObject element)
	{
		// Type 3 becomes a Boolean from the value's text: only "true" in any case gives true, so
		// "1" gives false, and a missing value throws. Other types keep the text, or "" when the
		// value is absent.
		return type == 3 ? Boolean.valueOf("" + element.get("value")) : element.optString("value");
	}

	private static String storedValue(JSONObject element)
	{
		String value = element.optString("value");
		// Unlike typedValue, "1" also counts as true here. Booleans are stored as "1" or "0",
		// every other type as its text.
		return element.getInt("type") == 3 ? (value.equals("1") || value.equalsIgnoreCase("true") ? "1" : "0") : value;
	}

	private static Hashtable typedTable(int type, Hashtable booleanTable, Hashtable integerTable, Hashtable stringTable)
	{
		return type == 3 ? booleanTable : type == 2 ? integerTable : stringTable;
	}

	/** the values of the first key named tag met depth-first, as an array (empty when absent) */
	private static JSONArray findAll(Object json, String tag)
	{
		if (json instanceof JSONObject)
		{
			JSONObject object = (JSONObject) json;
			// A tag found at one level wins over deeper ones, so
			// {"object":[..],"x":{"object":[..]}} gives the first list.
			if (object.has(tag))
			{
				JSONArray found = jsonConvertToArrayIfNeeded(object.get(tag));
				// A tag whose value is a string or a number yields an empty array, and the search
				// stops there without looking deeper.
				return found == null ? new JSONArray() : found;
			}
			for (String key : object.keySet())
			{
				JSONArray found = findAll(object.get(key), tag);
				// Children are tried in keySet order and the first non-empty result wins; an empty
				// match is skipped so that siblings are still searched.
				if (found.length() > 0)
					return found;
			}
		}
		else if (json instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) json).length(); i++)
			{
				JSONArray found = findAll(((JSONArray) json).get(i), tag);
				if (found.length() > 0)
					return found;
			}
		// Reached for scalars and when nothing matched, so callers always get an array, never
		// null.
		return new JSONArray();
	}

	// ---------------------------------------------------------------- pseudo-HTML

	private static final String IMG = "\\[img\\](.*?)\\[/img\\]";

	public static String pseudoHtmlToHtml(String text, boolean newLinesToBreaks)
	{
		// Unlike the other converters here, null is accepted and gives "".
		if (text == null)
			return "";
		if (newLinesToBreaks)
			text = text.replace("\r\n", "\n").replace("\n", "<br/>");
		// [img]12_a.png[/img] becomes <img src="12_a.png"/>; the lazy .*? stops at the first
		// [/img], so two images on one line stay separate.
		return text.replaceAll(IMG, "<img src=\"$1\"/>");
	}

	public static String htmlToPseudoHtml(String html)
	{
		// Only double-quoted src attributes are turned back into the image form, so <IMG alt="x"
		// src="12_a.png"> becomes [img]12_a.png[/img]. Line ends become <br/> as in
		// pseudoHtmlToHtml.
		return html.replaceAll("(?i)<img[^>]*src=\"([^\"]*)\"[^>]*>", "[img]$1[/img]").replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/** tags dropped, line and paragraph ends kept as new lines, entities decoded, images as their file name */
	public static String pseudoHtmlToPlainTextFormatting(String text)
	{
		// Order matters: images become their file name before tags are stripped, and block ends
		// become new lines before the generic <[^>]*> removal would delete them.
		text = text.replaceAll(IMG, "$1").replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</tr>", "\n").replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
		return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	public static String pseudoHtmlToJiraFormatting(String text)
	{
		// Jira and Redmine use the same delimiters: <b>x</b> gives *x*, underline gives +, strike
		// gives -, and images give !file!.
		return toMarkup(text, "*", "_", "+", "-", "!$1!");
	}

	public static String pseudoHtmlToRedmineFormatting(String text)
	{
		return toMarkup(text, "*", "_", "+", "-", "!$1!");
	}

	public static String pseudoHtmlToGitlabFormatting(String text)
	{
		// GitLab has no underline mark, so <u> tags are replaced by ""; bold is ** and images
		// become ![file](file).
		return toMarkup(text, "**", "_", "", "~~", "![$1]($1)");
	}

	public static String jiraToPseudoHtmlFormating(String text, boolean escapeHtml)
	{
		return fromMarkup(text, escapeHtml, "\\*", "_", "\\+", "-", "!([^!\\s]+)!");
	}

	public static String redmineToPseudoHtmlFormating(String text, boolean escapeHtml)
	{
		return fromMarkup(text, escapeHtml, "\\*", "_", "\\+", "-", "!([^!\\s]+)!");
	}

	public static String gitlabToPseudoHtmlFormating(String text, boolean escapeHtml)
	{
		// A null underline pattern makes fromMarkup skip underline parsing, matching the empty
		// underline of pseudoHtmlToGitlabFormatting.
		return fromMarkup(text, escapeHtml, "\\*\\*", "_", null, "~~", "!\\[[^\\]]*\\]\\(([^)]+)\\)");
	}

	/** embedded images of an e-mail: [img]12_a.png[/img] becomes <img src="cid:12_randomId"/> */
	public static String replacePseudoImagesInEmailContent(String html, String randomId)
	{
		// Only the leading digits of the file name are kept: with randomId r1, [img]12_a.png[/img]
		// gives <img src="cid:12_r1"/>. Images whose name does not start with digits and an
		// underscore are left as they are.
		return html.replaceAll("\\[img\\](\\d+)_.*?\\[/img\\]", "<img src=\"cid:$1_" + randomId + "\"/>");
	}

	private static String toMarkup(String text, String bold, String italic, String underline, String strike, String image)
	{
		// Opening and closing tags map to the same mark, so <b>x</b> gives *x*; the image string
		// keeps $1 as the captured file name.
		text = text.replaceAll(IMG, image).replaceAll("(?i)</?(b|strong)>", java.util.regex.Matcher.quoteReplacement(bold))
			.replaceAll("(?i)</?(i|em)>", italic).replaceAll("(?i)</?u>", java.util.regex.Matcher.quoteReplacement(underline))
			.replaceAll("(?i)</?(s|strike|del)>", strike);
		// The remaining HTML is then flattened to plain text, so line breaks become new lines and
		// entities are decoded after the marks are set.
		return pseudoHtmlToPlainTextFormatting(text);
	}

	private static String fromMarkup(String text, boolean escapeHtml, String bold, String italic, String underline, String strike, String image)
	{
		if (escapeHtml)
			text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Each mark pair needs a non-space first and last character, so "*bold*" becomes
		// <b>bold</b> while "* not *" stays. Italic and strike also need no word character around
		// the marks, so snake_case_names are left alone, and italic also skips a mark right after
		// "[".
		text = text.replaceAll(image, "[img]$1[/img]").replaceAll(bold + "(\\S(?:.*?\\S)?)" + bold, "<b>$1</b>")
			.replaceAll("(?<![\\w\\[])" + italic + "(\\S(?:.*?\\S)?)" + italic + "(?!\\w)", "<i>$1</i>")
			.replaceAll("(?<!\\w)" + strike + "(\\S(?:.*?\\S)?)" + strike + "(?!\\w)", "<s>$1</s>");
		if (underline != null)
			text = text.replaceAll(underline + "(\\S(?:.*?\\S)?)" + underline, "<u>$1</u>");
		// Runs last; since "." does not match a new line, a mark opened on one line never pairs
		// with a mark on the next.
		return text.replace("\r\n", "\n").replace("\n", "<br/>");
	}
}
