/*
 * Checks the static helpers of ApiResponses on their own, without a server. They read form items
 * by id, by name and by custom type, build JSON answers, and validate request parameters. FORM is
 * parsed from XML once and shared by the tests. The items with ids from 1000 and a sourceId are
 * the custom fields, and the others are standard.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.zenrano.xcommon.utils.CConversionUtils;

class ApiResponsesTest
{
	// a form as the server sends it (XML turned into JSON) and as the client sends it back
	static final String FORM = CConversionUtils.xmlToJson("<form>"
			+ "<formItem type=\"string\" id=\"1\" name=\"Name\" value=\"sut A\" parameters=\"p=1\"/>"
			+ "<formItem type=\"html\" id=\"2\" name=\"Description\"><![CDATA[<b>desc</b>]]></formItem>"
			+ "<formItem type=\"integer\" id=\"3\" name=\"Index\" value=\"42\"/>"
			+ "<formItem type=\"integer\" id=\"1000\" sourceId=\"7\" name=\"Cost\" value=\"12\"/>"
			+ "<formItem type=\"string\" id=\"1001\" sourceId=\"8\" name=\"Team\" value=\"blue\"/>"
			+ "</form>");

	@Test
	void formItemsAreReadById()
	{
		// Items are looked up by their id attribute; an id that is missing gives null, or "" from
		// getOptionalValue.
		assertEquals("sut A", ApiResponses.getFieldValue(FORM, 1));
		assertEquals("<b>desc</b>", ApiResponses.getTextFieldValue(FORM, 2));
		assertEquals(42, ApiResponses.getIntFieldValue(FORM, 3));
		assertEquals("p=1", ApiResponses.getFieldParameters(FORM, 1));
		assertNull(ApiResponses.getFieldValue(FORM, 9));
		assertEquals("", ApiResponses.getOptionalValue(FORM, 9));
	}

	@Test
	void aBodyThatCannotBeReadHasNoItems()
	{
		// An empty body gives no value instead of an exception, and an empty list when parsed for
		// integers.
		assertNull(ApiResponses.getFieldValue("", 1));
		assertTrue(ApiResponses.parseIntegerList("").isEmpty());
	}

	@Test
	void standardAndCustomFieldsAreSeparated()
	{
		// Only standard items are keyed by name here, so the custom "Cost" is left out.
		Hashtable names = ApiResponses.parseNamesAndValues(FORM);
		assertEquals("<b>desc</b>", names.get("Description"));
		assertFalse(names.containsKey("Cost"));
		assertEquals("blue", ApiResponses.getCustomFields(FORM).get("Team"));
		// Custom fields of one type are keyed by their sourceId as an Integer: Cost, sourceId 7,
		// gives "12".
		assertEquals("12", ApiResponses.getCustomFieldsOfType(FORM, "integer").get(7));
		assertNotNull(ApiResponses.validateFieldTypes(FORM));
		// Replacing "12" with "twelve" makes the integer custom field invalid, so both the typed
		// lookup and the validation answer null.
		String bad = FORM.replace("\"12\"", "\"twelve\"");
		assertNull(ApiResponses.getCustomFieldsOfType(bad, "integer"));
		assertNull(ApiResponses.validateFieldTypes(bad));
		assertNull(ApiResponses.parseNamesAndValues("not a form"));
	}

	@Test
	void answersCarryTheirResult()
	{
		// A positive id is returned as "id", while an id of 0 gives "failure"; for result, 0 means
		// success and -1 means failure.
		assertEquals(7, new JSONObject(ApiResponses.intResponse(7)).getInt("id"));
		assertTrue(ApiResponses.isSuccess(ApiResponses.result(0)));
		assertEquals("failure", new JSONObject(ApiResponses.result(-1)).getString("result"));
		assertEquals("failure", new JSONObject(ApiResponses.intResponse(0)).getString("result"));
		// The quotes in the message survive the JSON escaping, and the code is kept as a number.
		JSONObject error = new JSONObject(ApiResponses.errorWithCode(12, "Couldn't create the \"sut\""));
		assertEquals("Couldn't create the \"sut\"", error.getString("message"));
		assertEquals(12, error.getInt("code"));
		assertTrue(new JSONObject(ApiResponses.valueResponse(true, "ready")).getBoolean("ready"));
		assertTrue(ApiResponses.isFailure(ApiResponses.forbidden("no")));
		assertFalse(ApiResponses.isFailure("{\"form\":{}}"));
	}

	@Test
	void parameterChecksAnswerNullOrABadRequest()
	{
		// Every check returns null when the value passes, and an answer otherwise, such as a
		// "bad-request" result for a non-numeric id.
		assertNull(ApiResponses.checkIdParameter("sutId", "12"));
		assertEquals("bad-request", new JSONObject(ApiResponses.checkIdParameter("sutId", "x")).getString("result"));
		assertNotNull(ApiResponses.checkIdParameter("sutId", null));
		assertNull(ApiResponses.checkIntegerList("ids", new Vector(Arrays.asList("1", "2"))));
		assertNotNull(ApiResponses.checkIntegerList("ids", new Vector()));
		// The third argument allows an empty list, which the two-argument form refuses.
		assertNull(ApiResponses.checkIntegerList("ids", new Vector(), true));
		// "TRUE" is accepted, so case does not matter, but "yes" is not a boolean.
		assertNull(ApiResponses.checkBooleanParameter("frozen", "TRUE"));
		assertNotNull(ApiResponses.checkBooleanParameter("frozen", "yes"));
		assertNull(ApiResponses.checkTreeFilter("treeFilter", null));
		// A tree filter holding a quote and SQL is refused, while no filter at all passes.
		assertNotNull(ApiResponses.checkTreeFilter("treeFilter", "x'; DROP TABLE table_sut"));
		// A four-character value against a limit of 3 is reported.
		assertNotNull(ApiResponses.checkNotEmpty("sessionName", "abcd", 3));
	}
}
