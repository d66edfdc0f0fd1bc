package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the OpenAI-compatible AI service (settings ai.selection=OpenAI, ai.url =
 * http://127.0.0.1:PORT/v1/chat/completions) that the server's specification and test generation
 * and the SMART/INVEST scoring ask. POST .../chat/completions answers, in the OpenAI reply form,
 * the JSON content the system message asks for (scores, specifications or a Gherkin test), made
 * from the name and description in the user message; GET .../models lists one model.
 * Start: java stubs.AiStandIn [port, default 8093].
 */
public class AiStandIn {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
	}

	/** starts the stand-in on the port (0: a free one) and returns the port it listens on */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AiStandIn::handle);
		server.start();
		System.out.println("AI stand-in listening on " + server.getAddress());
		return server.getAddress().getPort();
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		int status = 200;
		if (exchange.getRequestMethod().equals("GET") && path.endsWith("/models")) {
			answer = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "stand-in-model"))).toString();
		} else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/chat/completions")) {
			JSONArray messages = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
			String instructions = messages.getJSONObject(0).getString("content");
			String prompt = messages.getJSONObject(messages.length() - 1).getString("content");
			String content = content(instructions, field(prompt, "Name: "), field(prompt, "Description: "));
			answer = new JSONObject().put("id", "standin-" + System.nanoTime()).put("object", "chat.completion").put("model", "stand-in-model")
					.put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
							.put("message", new JSONObject().put("role", "assistant").put("content", content))))
					.put("usage", new JSONObject().put("prompt_tokens", (instructions.length() + prompt.length()) / 4).put("completion_tokens", content.length() / 4)).toString();
		} else {
			status = 404;
			answer = new JSONObject().put("error", new JSONObject().put("message", "unknown path " + path)).toString();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** the rest of the line after the label, "" when absent */
	static String field(String prompt, String label) {
		int start = prompt.indexOf(label);
		if (start < 0) return "";
		int end = prompt.indexOf('\n', start);
		return prompt.substring(start + label.length(), end < 0 ? prompt.length() : end).trim();
	}

	/** a requirement is rated measurable when its description holds a number, time-bounded when it names a time */
	static String content(String instructions, String name, String description) {
		if (instructions.contains("SMART")) {
			int measurable = description.matches(".*\\d.*") ? 1 : 0;
			int timeBounded = description.matches("(?is).*\\b(second|minute|hour|day|week|month|year|before|within)s?\\b.*") ? 1 : 0;
			int specific = description.length() >= 20 ? 1 : 0;
			return new JSONObject().put("smart", new JSONObject().put("specific", specific).put("measurable", measurable).put("attainable", 1).put("realistic", 1).put("timeBounded", timeBounded))
					.put("invest", new JSONObject().put("independent", 1).put("negotiable", 1).put("valuable", 1).put("estimable", specific).put("small", description.length() < 500 ? 1 : 0).put("testable", measurable)).toString();
		}
		if (instructions.contains("Gherkin"))
			return new JSONObject().put("name", "Test " + name).put("feature", "Feature: " + name + "\n  Scenario: " + name + "\n    Given the system is ready\n    When " + description + "\n    Then the outcome is checked").toString();
		return new JSONObject().put("specifications", new JSONArray()
				.put(new JSONObject().put("name", name + " - nominal behaviour").put("description", "The system shall: " + description))
				.put(new JSONObject().put("name", name + " - error handling").put("description", "The system shall report any failure of: " + description))).toString();
	}
}
