/*
 * Rates requirements on the SMART and INVEST criteria through the AI completion service and stores
 * the weighted scores. The node is one requirement when nodeType is 4, else a folder whose
 * requirements are all rated. Each reply is parsed, weighted through QualityRatings and written
 * with RequirementApi. Progress, the final JSON or an error go to the shared LongTask. The first
 * failed answer or failed store ends the run, and requirements scored before it keep their stored
 * scores.
 */
package com.zenrano.xapiserver;

import acme.AppContext;
import acme.CompletionResult;
import acme.QualityRatings;
import acme.ServiceLocator;
import acme.SpecificationGenerator;

import com.zenrano.xcommon.CLocalization;

import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Scores the integrated requirements of a node (a requirement when nodeType is 4, else a
 * folder) on the SMART and INVEST criteria through the AI service, as a long task.
 */
class AiScoringTask implements Runnable {

	final LongTask task;
	final short nodeType;
	final HttpSession session;
	final String nodeId;
	final CLocalization localization;
	final String userId;
	final short connectorIndex;

	AiScoringTask(LongTask task, short nodeType, HttpSession session, String nodeId, CLocalization localization, String userId, short connectorIndex) {
		this.task = task;
		this.nodeType = nodeType;
		this.session = session;
		this.nodeId = nodeId;
		this.localization = localization;
		this.userId = userId;
		this.connectorIndex = connectorIndex;
	}

	@Override
	public void run() {
		try {
			task.setProgress(1);
			// Each entry is {id, name, description}. For a requirement node the list starts empty
			// and gets that one entry; an unknown requirement leaves it empty, so the result has
			// an empty scores array.
			Vector requirements = nodeType == 4 ? new Vector() : ServiceLocator.getSelectEngine().getFolderRequirements(nodeId);
			if (nodeType == 4) {
				String[] requirement = ServiceLocator.getSelectEngine().getItemNameAndDescription((short) 4, nodeId);
				if (requirement != null) requirements.add(new String[] {nodeId, requirement[0], requirement[1]});
			}
			StringBuffer scores = new StringBuffer();
			for (int i = 0; i < requirements.size(); i++) {
				String[] requirement = (String[]) requirements.get(i);
				// The system prompt fixes the JSON shape read below; a reply not in that shape
				// throws and is reported by the catch.
				CompletionResult answer = SpecificationGenerator.complete("You rate requirements on the SMART and INVEST criteria, 1 when the requirement meets a criterion and 0 when it does not."
						+ " Answer only with JSON {\"smart\":{\"specific\":0,\"measurable\":0,\"attainable\":0,\"realistic\":0,\"timeBounded\":0},"
						+ "\"invest\":{\"independent\":0,\"negotiable\":0,\"valuable\":0,\"estimable\":0,\"small\":0,\"testable\":0}}.",
						"Rate this requirement.\nName: " + requirement[1] + "\nDescription: " + requirement[2]);
				// Any result other than 1 stops the whole task with the service's message.
				if (answer.result != 1) {
					task.setError(answer.errorMessage);
					return;
				}
				JSONObject rating = new JSONObject(answer.response);
				JSONObject smart = rating.getJSONObject("smart");
				JSONObject invest = rating.getJSONObject("invest");
				short s = (short) smart.getInt("specific"), m = (short) smart.getInt("measurable"), a = (short) smart.getInt("attainable"),
						r = (short) smart.getInt("realistic"), t = (short) smart.getInt("timeBounded");
				short i1 = (short) invest.getInt("independent"), n = (short) invest.getInt("negotiable"), v = (short) invest.getInt("valuable"),
						e = (short) invest.getInt("estimable"), sm = (short) invest.getInt("small"), te = (short) invest.getInt("testable");
				int smartScore = QualityRatings.weightedSmartScore(s, m, a, r, t);
				int investScore = QualityRatings.weightedInvestScore(i1, n, v, e, sm, te);
				int requirementId = Integer.parseInt(requirement[0]);
				// The SMART scores are already written when the INVEST store fails.
				if (RequirementApi.updateSmartScoring(session, requirementId, s, m, a, r, t, smartScore) < 0
						|| RequirementApi.updateInvestScoring(session, requirementId, i1, n, v, e, sm, te, investScore) < 0) {
					task.setError("Couldn't store the scores of requirement " + requirementId);
					return;
				}
				scores.append(scores.length() > 0 ? "," : "").append("{\"id\":" + requirementId + ",\"smart\":" + smartScore + ",\"invest\":" + investScore + "}");
				// Progress climbs from 1 to 99: with 3 requirements it is 1 + 98/3 = 33, then 66,
				// then 99.
				task.setProgress(1 + (98 * (i + 1)) / requirements.size());
			}
			task.setResult("{\"result\":\"success\",\"scores\":[" + scores + "]}");
		} catch (Exception exc) {
			// Malformed JSON, a missing criterion or a non-numeric id all end here as the task's
			// error.
			task.setError(exc);
		}
	}
}
