/*
 * Renders a stored testcase procedure as HTML in one of two ways. The grid form parses the XML
 * through CXmlDocumentFactory, escapes the name attribute and converts the CDATA body with
 * CConversionUtils.pseudoHtmlToHtml. The Gherkin form walks Features, then Scenarios, then their
 * statements and examples, appending tags to one StringBuilder. Both methods are static and share
 * no state.
 */
package com.zenrano.xcommon.utils;

import com.zenrano.xcommon.CXmlDocumentFactory;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * HTML views of a testcase procedure: the classic procedure (pseudo-HTML text inside
 * <testcase name="..">) and the Gherkin procedure (JSON of features, scenarios and statements).
 */
public class CTestcaseProcedureUtils
{
	/** <testcase name="n"><![CDATA[procedure]]></testcase> → a one-row grid of the procedure */
	public static String testcaseGridProcedureXmlToHtml(String xml)
	{
		Node testcase = CXmlDocumentFactory.getNodeFromXPath(CXmlDocumentFactory.createXMLDoc(xml), "/testcase");
		// getNamedItem returns null when the name attribute is absent, so this line then throws a
		// NullPointerException.
		String name = testcase.getAttributes().getNamedItem("name").getNodeValue();
		return "<table><tr><th>" + CTextUtils.escapeAttributeString(name) + "</th></tr><tr><td>"
			+ CConversionUtils.pseudoHtmlToHtml(CXmlDocumentFactory.getNodeTextOrCDataContent(testcase), true) + "</td></tr></table>";
	}

	/**
	 * Features, scenarios and statements as headings and lists. A statement's text is the description
	 * found under "type_id" in descriptions, its {placeholders} (or a/b choice) filled with its values.
	 */
	public static String testGherkinJsonToHtml(String json, Hashtable descriptions)
	{
		StringBuilder sb = new StringBuilder();
		// optJSONArray gives null for an absent key, and each loop condition tests for null, so a
		// missing level renders nothing.
		JSONArray features = new JSONObject(json).optJSONArray("Features");
		for (int f = 0; features != null && f < features.length(); f++)
		{
			JSONObject feature = features.getJSONObject(f);
			sb.append("<h3>Feature: ").append(feature.optString("name")).append("</h3>");
			JSONArray scenarios = feature.optJSONArray("Scenarios");
			for (int s = 0; scenarios != null && s < scenarios.length(); s++)
			{
				JSONObject scenario = scenarios.getJSONObject(s);
				// The background flag is tested first, so a scenario with both flags set is headed
				// "Background: ".
				sb.append("<h4>").append(scenario.optBoolean("background") ? "Background: " : scenario.optBoolean("outline") ? "Scenario Outline: " : "Scenario: ")
					.append(scenario.optString("name")).append("</h4><ul>");
				JSONArray statements = scenario.optJSONArray("statements");
				for (int i = 0; statements != null && i < statements.length(); i++)
				{
					JSONObject statement = statements.getJSONObject(i);
					// The key joins type and id, so type 2 and id 7 look up "2_7"; a missing
					// description leaves an empty item.
					String text = (String) descriptions.get(statement.opt("type") + "_" + statement.opt("id"));
					JSONArray values = statement.optJSONArray("values");
					// Each {word} placeholder, or each token holding a slash, is replaced in order
					// by the next value. Replacement stops when either values or matches run out,
					// so "Click {btn} yes/no" with values ["OK","yes"] gives "Click OK yes".
					// quoteReplacement keeps '$' and '\' in a value literal.
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\w+\\}|\\S*/\\S*").matcher(text == null ? "" : text);
					StringBuffer filled = new StringBuffer();
					for (int v = 0; text != null && values != null && v < values.length() && m.find(); v++)
						m.appendReplacement(filled, java.util.regex.Matcher.quoteReplacement(values.getString(v)));
					if (text != null)
						text = m.appendTail(filled).toString();
					sb.append("<li><b>").append(statement.optString("typeStr")).append("</b> ").append(text == null ? "" : text).append("</li>");
				}
				sb.append("</ul>");
				JSONArray examples = scenario.optJSONArray("examples");
				for (int e = 0; examples != null && e < examples.length(); e++)
				{
					JSONObject example = examples.getJSONObject(e);
					sb.append("<p>Examples: ").append(example.optString("name")).append("</p><table>");
					JSONArray rows = example.optJSONArray("rows");
					for (int r = 0; rows != null && r < rows.length(); r++)
						sb.append("<tr><td>").append(rows.getString(r).replaceAll("^\\s*\\||\\|\\s*$", "").replace("|", "</td><td>")).append("</td></tr>");
					sb.append("</table>");
				}
			}
		}
		return sb.toString();
	}
}
