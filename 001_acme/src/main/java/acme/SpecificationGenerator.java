/*
 * Creates specifications for requirements in two ways and reports the requirement-to-specification
 * links as a JSON result. generateSpecifications copies a requirement folder tree through
 * PanelGenerator. aiGenerateSpecifications2 asks the chat completion service, through complete,
 * for the specifications of each requirement, then creates each one and links it through the
 * attachment manager. Both collect the links as comma-terminated JSON objects in a StringBuffer
 * and let linksResult close the list.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates specifications from requirements: from the requirement tree (one specification per
 * requirement), or by asking the AI service the settings name.
 */
public class SpecificationGenerator {

	/**
	 * Copies the requirement folder tree under the destination folder with one specification per
	 * requirement, each linked to its requirement.
	 * @return {"result":"success","links":[{"r":requirementId,"s":specificationId},...]}
	 */
	public static String generateSpecifications(HttpSession session, short sourceType, HashMap folders, HashMap folderItems, HashMap items,
			int sourceFolderId, CNameAndIdArrayDescriptor sourceFolder, int destinationFolderId, Vector acl, String filter, String view,
			boolean keepExisting, boolean includeDetails, CLocalization l, String userId, short connectorIndex) {
		StringBuffer links = new StringBuffer();
		// Without details, each item is replaced by a copy with an empty description that keeps
		// the name, status and priority. The caller's map itself is not changed, and a null map is
		// passed on as it is.
		if (!includeDetails && items != null) {
			HashMap itemsWithoutDetails = new HashMap();
			for (Object id : items.keySet()) {
				NameDescriptionStatusPriorityDescriptor item = (NameDescriptionStatusPriorityDescriptor) items.get(id);
				itemsWithoutDetails.put(id, new NameDescriptionStatusPriorityDescriptor(item.name, "", item.status, item.priority));
			}
			items = itemsWithoutDetails;
		}
		// With no source folder nothing is generated, and the result is
		// {"result":"success","links":[]}.
		if (sourceFolder != null)
			PanelGenerator.generateSpecFolders(folders, folderItems, items, sourceFolderId, sourceFolder, destinationFolderId, acl, keepExisting, keepExisting, l, userId, links);
		return linksResult(links);
	}

	static String linksResult(StringBuffer links) {
		// Drops one trailing comma, so "{a},{b}," becomes "{a},{b}"; an empty buffer gives an
		// empty list.
		String list = links.length() > 0 && links.charAt(links.length() - 1) == ',' ? links.substring(0, links.length() - 1) : links.toString();
		return "{\"result\":\"success\",\"links\":[" + list + "]}";
	}

	/**
	 * Asks the AI service for the specifications of each integrated requirement of the requirement
	 * folder, creates them in the specification folder and links them to their requirement.
	 */
	public static String aiGenerateSpecifications2(HttpSession session, short mode, int requirementFolderId, int specificationFolderId, Vector acl,
			String filter, String view, boolean keepExisting, boolean includeDetails, CLocalization l, String userId, short connectorIndex) {
		StringBuffer links = new StringBuffer();
		Vector requirements = ServiceLocator.getSelectEngine().getFolderRequirements("" + requirementFolderId);
		for (int i = 0; i < requirements.size(); i++) {
			// Each requirement row is read as id, name and description at indexes 0, 1 and 2.
			String[] requirement = (String[]) requirements.get(i);
			CompletionResult answer = complete("You write software specifications. Answer only with JSON {\"specifications\":[{\"name\":\"...\",\"description\":\"...\"}]}.",
					"Write the specifications of this requirement.\nName: " + requirement[1] + "\nDescription: " + requirement[2]);
			// The first failed completion ends the whole run with a failure message.
			// Specifications already created stay in place, but their links are not returned.
			if (answer.result != 1) return "{\"result\":\"failure\",\"message\":" + JSONObject.quote(answer.errorMessage) + "}";
			JSONArray specifications;
			try {
				specifications = new JSONObject(answer.response).getJSONArray("specifications");
			} catch (JSONException e) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[ai            ]  ", "Unexpected AI answer for requirement " + requirement[0] + ": " + e);
				// An answer that is not the expected JSON is traced and its requirement is
				// skipped, without failing the run.
				continue;
			}
			for (int s = 0; s < specifications.length(); s++) {
				JSONObject specification = specifications.getJSONObject(s);
				int specificationId = PanelGenerator.createSpecification(specificationFolderId, specification.getString("name"),
						includeDetails ? specification.optString("description") : "", userId, keepExisting);
				// A non-positive id is taken to mean that no specification was created, so nothing
				// is linked.
				if (specificationId <= 0) continue;
				Vector specificationIds = new Vector();
				specificationIds.add(specificationId);
				// A link is reported only when linking returns a positive count.
				if (ServiceLocator.getAttachmentManager().linkSpecificationsToRequirement(connectorIndex, specificationIds, requirement[0]) > 0)
					links.append("{\"r\": " + requirement[0] + ", \"s\": " + specificationId + "},");
			}
		}
		return linksResult(links);
	}

	/**
	 * One chat completion on the OpenAI-compatible service of the settings (ai.url, ai.key,
	 * ai.model_openai, ai.temperature). result is 1 on success; response holds the answer text.
	 */
	public static CompletionResult complete(String instructions, String prompt) {
		CompletionResult completion = new CompletionResult();
		// Starting at -1 makes every early return and every caught exception report failure; only
		// a fully parsed answer sets the result to 1.
		completion.result = -1;
		if (!AppContext.applicationPropsAlt.getAiSelection().equals("OpenAI")) {
			completion.errorMessage = "No OpenAI-compatible AI service is selected in the settings (ai.selection)";
			return completion;
		}
		JSONObject request = new JSONObject().put("model", AppContext.applicationPropsAlt.getAiModelOpenAi())
				.put("messages", new JSONArray().put(new JSONObject().put("role", "system").put("content", instructions))
						.put(new JSONObject().put("role", "user").put("content", prompt)));
		// An empty temperature setting leaves the field out of the request.
		if (AppContext.applicationPropsAlt.getAiTemperature().length() > 0)
			request.put("temperature", Double.parseDouble(AppContext.applicationPropsAlt.getAiTemperature()));
		try {
			// A new client is built for each call, with 10 seconds to connect and 120 seconds for
			// the whole request.
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build().send(
					HttpRequest.newBuilder(URI.create(AppContext.applicationPropsAlt.getAiUrl())).timeout(Duration.ofSeconds(120))
							.header("Content-Type", "application/json").header("Authorization", "Bearer " + AppContext.applicationPropsAlt.getAiKey())
							.POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				completion.errorMessage = "AI service answered " + response.statusCode() + ": " + response.body();
				return completion;
			}
			JSONObject answer = new JSONObject(response.body());
			// Only the first choice is read, and missing usage data gives zero token counts.
			JSONObject choice = answer.getJSONArray("choices").getJSONObject(0);
			completion.response = choice.getJSONObject("message").getString("content");
			completion.stopReason = choice.optString("finish_reason");
			completion.tokensIn = answer.optJSONObject("usage") == null ? 0 : answer.getJSONObject("usage").optInt("prompt_tokens");
			completion.tokensOut = answer.optJSONObject("usage") == null ? 0 : answer.getJSONObject("usage").optInt("completion_tokens");
			completion.result = 1;
		} catch (Exception e) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[ai            ]  ", "AI request failed: " + e);
			completion.errorMessage = "AI request failed: " + e.getMessage();
		}
		return completion;
	}
}
