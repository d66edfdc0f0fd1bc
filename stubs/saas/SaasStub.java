// Stand-in for the REST services of the two SaaS test tools: Testim (under /testim) and Lynqa
// (under /lynqa), as their launchers call them. Runs nothing: a test (Testim: its name; Lynqa: the
// posted procedure) fails when it holds "fail" (any case), else passes.
// Start: java stubs/saas/SaasStub.java [port, default 8095]; launcher URLs http://127.0.0.1:PORT/testim, /lynqa
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every reply comes from the request alone, unlike the real services, which report each run's own
 * results. The Testim search gives the searched name back as the only test id. Every run has the
 * same fixed start and end time. A Lynqa report always has one step, and every screenshot id gives
 * the same image.
 */
public class SaasStub {
    static final Map<String, Boolean> failed = new ConcurrentHashMap<>();
    static final String NOW = "2024-01-01T10:00:00.000Z";
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8095), 0);
        server.createContext("/", SaasStub::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), reply;
        String[] p = path.split("/");
        if (path.startsWith("/testim/tests/search")) {
            String name = java.net.URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
            reply = "{\"tests\":[{\"id\":\"" + name + "\"}]}";
        } else if (path.startsWith("/testim/tests/run/")) {
            reply = "{\"executionId\":\"" + p[4] + "\"}";
        } else if (path.startsWith("/testim/runs/executions/")) {
            reply = "{\"executionResult\":\"" + (p[4].toLowerCase().contains("fail") ? "Failed" : "Passed")
                    + "\",\"startTime\":\"" + NOW + "\",\"browser\":\"stand-in\",\"duration\":\"1\"}";
        } else if (path.equals("/lynqa/testRuns")) {
            String id = "run" + (failed.size() + 1);
            failed.put(id, body.toLowerCase().contains("fail"));
            reply = "\"" + id + "\"";
        } else if (path.startsWith("/lynqa/testRuns/") && p[4].equals("status")) {
            reply = "{\"status\":\"" + (failed.get(p[3]) ? "failed" : "success") + "\",\"start\":\"" + NOW + "\",\"end\":\"" + NOW + "\"}";
        } else if (path.startsWith("/lynqa/testRuns/") && p[4].equals("fullStatus")) {
            boolean f = failed.get(p[3]);
            reply = "{\"steps\":[{\"action\":\"procedure " + p[3] + "\",\"expectedResult\":\"checks hold\"}],\"stepStatuses\":[{\"status\":\""
                    + (f ? "failed" : "success") + "\",\"start\":\"" + NOW + "\",\"end\":\"" + NOW + "\",\"commands\":[{\"name\":\"open\",\"screenshot\":\"s1\"}],"
                    + "\"assertionsReport\":{\"screenshot\":\"s2\",\"assertions\":[{\"assertion\":\"checks hold\",\"checked\":" + !f + "}]}}]}";
        } else if (path.startsWith("/lynqa/testRuns/") && p[4].equals("screenshots")) {
            reply = "{\"data\":\"" + PNG + "\"}";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
