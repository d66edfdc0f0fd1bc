/*
 * Serves JSON-RPC requests sent by HTTP POST. Each request passes a bearer-token check first, then
 * its body is parsed as one JSON object and dispatched by its "method" to the initialize, ping,
 * tool and resource handlers. Each result goes back in a JSON-RPC envelope. Authentication
 * failures answer with a 401 or 500 status and a bare {"error": ...} body. Parse, dispatch and
 * handler failures answer with status 200 and a JSON-RPC error object that echoes the request id.
 * The existing HTTP session is taken without creating one and handed to every handler and trace
 * line.
 */
package com.zenrano.xmcpserver;

import acme.AppContext;
import acme.ReportExportable;

import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless MCP / Streamable HTTP transport (protocol version 2025-06-18).
 *
 * - POST: accepts a single JSON-RPC message object; returns JSON.
 * - GET : not supported (405 Method Not Allowed) -- no server-initiated streaming.
 *
 * Every request must carry an "Authorization: Bearer <token>" header,
 * authenticated through com.zenrano.xapiserver.AuthSessionUtils.authenticateBearerToken().
 */
public class CMcpServlet extends HttpServlet implements ReportExportable, IConstants
{
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        System.out.println(">>>>>>>>>>>> MCP GET");

        // sendError lets the container render the 405 reply, so unlike every other path here the
        // body is not JSON written by this class.
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "This server does not support server-initiated SSE streaming");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        System.out.println(">>>>>>>>>>>> MCP POST");
        // Declared at method scope so the final catch block can echo the id in its error reply.
        Object id = null;

        // validate the Bearer token carried in the "Authorization" header
        String authHeader = request.getHeader("Authorization");

        // The prefix test is case-sensitive and needs exactly one space, so "bearer abc" or
        // "Bearer\tabc" is rejected.
        if (authHeader == null || !authHeader.startsWith("Bearer "))
        {
            this.sendErrorStatus(response, HttpServletResponse.SC_UNAUTHORIZED, "Missing or malformed Authorization: Bearer <token> header");

            return;
        }

        // 7 is the length of "Bearer "; for example "Bearer   abc  " yields "abc" after trim.
        String token = authHeader.substring(7).trim();

        // A header of "Bearer " followed only by spaces passes the prefix test but leaves an empty
        // token here.
        if (token.isEmpty())
        {
            this.sendErrorStatus(response, HttpServletResponse.SC_UNAUTHORIZED, "Missing or malformed Authorization: Bearer <token> header");

            return;
        }

        JSONObject authResult;

        try
        {
            // The authenticator's reply is a JSON string, and only a reply that cannot be parsed
            // becomes a 500; a well-formed failure reply is handled below as a 401.
            authResult = new JSONObject(AuthSessionUtils.authenticateBearerToken(request, token));
        }
        catch (JSONException ex)
        {
            this.sendErrorStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Authentication failure");

            return;
        }

        // A missing "result" counts as "failure", so only an explicit "success" in any letter case
        // lets the request through.
        if(!"success".equalsIgnoreCase(authResult.optString("result", "failure")))
        {
            this.sendErrorStatus(response, HttpServletResponse.SC_UNAUTHORIZED, authResult.optString("message", "Invalid Bearer token"));

            return;
        }

        // Passing false returns the existing session or null and never creates one.
        HttpSession session = request.getSession(false);
        JSONObject rpcRequest;

        try
        {
            StringBuilder sb = new StringBuilder();

            // The body is read in 1024-char chunks until end of stream, so a body of any length is
            // gathered, and the reader is closed by try-with-resources.
            try(BufferedReader reader = request.getReader())
            {
                char[] buffer = new char[1024];
                int length;

                while((length = reader.read(buffer)) != -1)
                    sb.append(buffer, 0, length);
            }

            // Only a single JSON object is accepted; an empty body or a JSON array (a batch)
            // throws here and gets -32700.
            rpcRequest = new JSONObject(sb.toString());
        }
        catch(JSONException ex)
        {
            // JSONObject.NULL is used because org.json drops a key put with plain null, and the
            // error reply must still carry "id": null.
            this.sendJsonRpcError(response, JSONObject.NULL, -32700, "Parse error");

            return;
        }

        // opt gives null only when "id" is absent; an explicit "id": null yields JSONObject.NULL,
        // so such a message is answered as a request, not a notification.
        id = rpcRequest.opt("id");

        // A missing "method" becomes "", which falls to the default branch and gets -32601.
        String method = rpcRequest.optString("method", "");
        JSONObject params = rpcRequest.optJSONObject("params");

        // Handlers always receive a params object, never null.
        if(params == null)
            params = new JSONObject();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "--------------------------------------------------------------------------------------");
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] ==> MCP POST - " + method + "(" + params.toString() + ")");

        // a notification (no "id" member): accept, no body in the response
        if(id == null)
        {
            // The 202 is sent before the switch, so no notification of any method name is ever
            // dispatched.
            response.setStatus(HttpServletResponse.SC_ACCEPTED);

            return;
        }

        try
        {
            switch(method)
            {
                case "initialize":
                    this.sendResult(response, id, this.buildInitializeResult2(session));

                    break;

                case "ping":
                    this.sendResult(response, id, new JSONObject());

                    break;

                case "tools/list":
                    this.sendResult(response, id, McpToolRouter.listTools2(session));

                    break;

                case "tools/call":
                    this.sendResult(response, id, McpToolRouter.callTool2(session, request, params));

                    break;

                case "resources/list":
                    this.sendResult(response, id, RequirementCacheStore.listResources(session));

                    break;

                case "resources/read":
                    this.sendResult(response, id, RequirementCacheStore.readResource(session, request, params));

                    break;

                default:
                    this.sendJsonRpcError(response, id, -32601, "Method not found: " + method);

                    break;
            }
        }
        catch(Exception ex)
        {
            // Any exception from a handler is logged at level 1 and its message is returned to the
            // client as -32603, still with status 200.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] ==> MCP unhandled error: " + ex.getMessage());

            this.sendJsonRpcError(response, id, -32603, "Internal error: " + ex.getMessage());
        }
    }

    private JSONObject buildInitializeResult2(HttpSession session)
    {
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{SERVER        }  ", "[" + session.getId() + "] MCP buildInitializeResult()");

        JSONObject capabilities = new JSONObject();

        // Empty objects announce tool and resource support without any sub-options.
        capabilities.put("tools", new JSONObject());
        capabilities.put("resources", new JSONObject());

        JSONObject serverInfo = new JSONObject();

        serverInfo.put("name", "zenrano-mcp");
        serverInfo.put("version", "15.1.0");

        JSONObject result = new JSONObject();

        result.put("protocolVersion", "2025-06-18");
        result.put("capabilities", capabilities);
        result.put("serverInfo", serverInfo);

        return result;
    }

    private void sendErrorStatus(HttpServletResponse response, int status, String message) throws IOException
    {
        // Only authentication failures use this plain {"error": ...} shape; it has no JSON-RPC
        // envelope because the body has not been read yet.
        response.setStatus(status);
        response.setContentType("application/json; charset=utf-8");

        PrintWriter out = response.getWriter();

        out.println(new JSONObject().put("error", message).toString());
    }

    private void sendResult(HttpServletResponse response, Object id, JSONObject result) throws IOException
    {
        JSONObject rpcResponse = new JSONObject();

        rpcResponse.put("jsonrpc", "2.0");
        // Echoes the caller's id unchanged, whether it was a number or a string.
        rpcResponse.put("id", id);
        rpcResponse.put("result", result);

        this.writeJsonResponse(response, rpcResponse);
    }

    private void sendJsonRpcError(HttpServletResponse response, Object id, int code, String message) throws IOException
    {
        JSONObject error = new JSONObject();

        error.put("code", code);
        error.put("message", message);

        JSONObject rpcResponse = new JSONObject();

        rpcResponse.put("jsonrpc", "2.0");
        rpcResponse.put("id", id);
        rpcResponse.put("error", error);

        this.writeJsonResponse(response, rpcResponse);
    }

    private void writeJsonResponse(HttpServletResponse response, JSONObject rpcResponse) throws IOException
    {
        // Status is always 200 here; JSON-RPC errors travel in the body, not in the HTTP status.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json; charset=utf-8");
        response.setCharacterEncoding("utf-8");

        PrintWriter out = response.getWriter();

        out.println(rpcResponse.toString());
    }
}
