/*
 * Builds tests from specifications or requirements and reports the new item-to-test links as JSON
 * through SpecificationGenerator.linksResult. generateGherkinTests hands the source tree to
 * PanelGenerator.generateTestFolders, which appends link entries to a buffer.
 * aiGenerateGherkinTest reads the item's name and description, asks
 * SpecificationGenerator.complete for a JSON answer, creates one test from it and links it to its
 * item. Failures detected here are returned as a JSON object with result failure and a message.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;

import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates tests from specifications or requirements: from their tree (one test per item), or
 * by asking the AI service for Gherkin scenarios.
 */
public class GherkinTestGenerator {

	/**
	 * Copies the source folder tree under the destination folder with one test per item, each
	 * linked to its item.
	 * @return {"result":"success","links":[{"s"|"r":itemId,"t":testId},...]}
	 */
	public static String generateGherkinTests(HttpSession session, short sourceType, HashMap folders, HashMap folderItems, HashMap items, int sourceFolderId,
			CNameAndIdArrayDescriptor sourceFolder, int destinationFolderId, String parentFolderDescription, Vector acl, String stepTemplate, String scenarioTemplate,
			String featureTemplate, boolean generateTests, boolean generateGherkin, CLocalization l, String userId, short connectorIndex) {
		// Stays empty when there is no source folder or generateTests is off; the empty buffer is
		// still passed to linksResult.
		StringBuffer links = new StringBuffer();
		if (sourceFolder != null && generateTests)
			PanelGenerator.generateTestFolders(sourceType, folders, folderItems, items, sourceFolderId, sourceFolder, destinationFolderId, parentFolderDescription, acl,
					"1", "10", "5", false, false, l, userId, links);
		return SpecificationGenerator.linksResult(links);
	}

	/**
	 * Asks the AI service for a Gherkin test of the specification (mode 5) or requirement (mode 4)
	 * and creates it, with its template, in the folder.
	 */
	public static String aiGenerateGherkinTest(HttpSession session, short mode, int sourceId, int folderId, String parentFolderDescription, Vector acl,
			String stepTemplate, String scenarioTemplate, String featureTemplate, boolean generateTests, boolean generateGherkin, CLocalization l, String userId, short connectorIndex) {
		String[] source = ServiceLocator.getSelectEngine().getItemNameAndDescription(mode, "" + sourceId);
		if (source == null) return "{\"result\":\"failure\",\"message\":\"unknown item " + sourceId + "\"}";
		// The system prompt asks for JSON with name and feature and adds only the non-null
		// templates; the user prompt calls the item a specification for mode 5 and a requirement
		// for any other mode.
		CompletionResult answer = SpecificationGenerator.complete("You write Gherkin tests. Answer only with JSON {\"name\":\"...\",\"feature\":\"<Gherkin text>\"}."
				+ (featureTemplate == null ? "" : "\nFeature template: " + featureTemplate) + (scenarioTemplate == null ? "" : "\nScenario template: " + scenarioTemplate)
				+ (stepTemplate == null ? "" : "\nStep template: " + stepTemplate), "Write the Gherkin test of this " + (mode == 5 ? "specification" : "requirement")
				+ ".\nName: " + source[0] + "\nDescription: " + source[1]);
		// A result other than 1 returns the service's error message, quoted as a JSON string.
		if (answer.result != 1) return "{\"result\":\"failure\",\"message\":" + JSONObject.quote(answer.errorMessage) + "}";
		String name, feature;
		try {
			JSONObject test = new JSONObject(answer.response);
			// With generateTests off, name stays null; the feature falls back to the item's own
			// description unless both flags are set.
			name = generateTests ? test.getString("name") : null;
			feature = generateTests && generateGherkin ? test.getString("feature") : source[1];
		} catch (JSONException e) {
			return "{\"result\":\"failure\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		StringBuffer links = new StringBuffer();
		if (generateTests) {
			int testId = PanelGenerator.createTest(folderId, name, feature, userId, false, "1", "10", "5");
			// A non-positive id stops here, before any link is inserted.
			if (testId <= 0) return "{\"result\":\"failure\",\"message\":\"couldn't create the test\"}";
			Vector testIds = new Vector();
			testIds.add(testId);
			// Mode 5 adds a specification link; any other mode links the test to the requirement
			// through the given connector.
			if (mode == 5) ServiceLocator.getAttachmentManager().insertSpecificationTestLinks(testIds, "" + sourceId);
			else ServiceLocator.getAttachmentManager().linkTestsToRequirement(connectorIndex, testIds, "" + sourceId);
			// Each entry ends with a comma, e.g. {"s": 42, "t": 107}, and linksResult receives the
			// buffer as it is.
			links.append("{\"" + (mode == 5 ? "s" : "r") + "\": " + sourceId + ", \"t\": " + testId + "},");
		}
		return SpecificationGenerator.linksResult(links);
	}
}
