/*
 * Builds a list of model ids by asking the OpenAI /models endpoint, falling back to a fixed list.
 * getModelIds derives the models URL from the configured chat-completions URL. fetchLiveModelIds
 * then sends an authenticated GET, either through HttpsProxyClient for an authenticated proxy or
 * through a plain HttpURLConnection, directly or via an unauthenticated HTTP proxy. Both paths
 * hand the status, headers and body to parseModelsResponse. A null or empty result from that
 * chain, including one from an exception caught in fetchLiveModelIds, makes getModelIds return
 * defaultModelIds. The URL, key and proxy settings are read from AppContext.applicationPropsAlt on
 * every call.
 */
package acme;

import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAiModelList implements ReportExportable {

    /**
     * Returns the list of OpenAI model ids, read from the live {@code /models} endpoint derived
     * from the configured AI URL. The hardcoded set is used when the live request fails or
     * yields no model ids.
     */
    public static List getModelIds() {
        return getModelIds(AppContext.applicationPropsAlt.getAiUrl(), AppContext.applicationPropsAlt.getAiKey());
    }

    /**
     * A null result (no URL, non-200 status, caught exception) and an empty list are treated
     * alike: both return the defaults.
     */
    public static List getModelIds(String aiUrl, String aiKey) {
        List liveModels = fetchLiveModelIds(aiUrl, aiKey);
        if (liveModels != null && !liveModels.isEmpty()) {
            return liveModels;
        }
        return defaultModelIds();
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries from the
     * defaults.
     */
    public static List defaultModelIds() {
        return Arrays.asList(new String[]{
            "gpt-5-mini",
            "gpt-4.1-mini"
        });
    }

    /**
     * Entries without an id key are skipped and the rest are sorted in natural String order, so
     * gpt-4.1-mini comes before gpt-5-mini; an element that is not a JSON object makes
     * getJSONObject throw.
     */
    public static List parseModelIds(JSONArray data) {
        List list = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if (item.has("id")) {
                list.add(item.getString("id"));
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Derives the {@code /models} URL from the URL of the OpenAI chat completions endpoint,
     * returning {@code null} if the URL does not end with {@code /chat/completions}.
     */
    public static String buildModelsUrl2(String aiUrl) {

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel gen test]  ", "buildModelsUrl(" + aiUrl + ")");

        if (aiUrl == null) {
            return null;
        }
        String normalizedUrl = aiUrl.trim();
        String chatCompletions = "/chat/completions";
        if (endsWithIgnoreCase(normalizedUrl, chatCompletions)) {
            return normalizedUrl.substring(0, normalizedUrl.length() - chatCompletions.length()) + "/models";
        }
        String chatCompletionsTrailingSlash = "/chat/completions/";
        if (endsWithIgnoreCase(normalizedUrl, chatCompletionsTrailingSlash)) {
            return normalizedUrl.substring(0, normalizedUrl.length() - chatCompletionsTrailingSlash.length()) + "/models";
        }
        return null;
    }

    private static boolean endsWithIgnoreCase(String value, String suffix) {
        // The length check rules out shorter values before the offset is computed; regionMatches
        // then compares the last suffix.length() characters ignoring case.
        return value.length() >= suffix.length()
            && value.regionMatches(true, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    private static List fetchLiveModelIds(String aiUrl, String aiKey) {
        String modelsUrl = buildModelsUrl2(aiUrl);
                
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel gen test]  ", "fetching the live OpenAI model list from: " + modelsUrl);

        // Without a derivable URL no request is made, and null sends the caller to the defaults.
        if (modelsUrl == null) {
            CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel gen test]  ", "no url for models");
            return null;
        }
        
        // Optional proxy host/port/credentials from the application properties (port defaults to 8080).
        String proxyHost = null;
        int proxyPort = 8080;
        String proxyUsername = null;
        String proxyPassword = null;
        // The proxy is used only when it is enabled and the host is non-blank; a missing or
        // non-numeric port falls back to 8080.
        if (AppContext.applicationPropsAlt.isAiProxyEnabled()) {
            String configuredHost = AppContext.applicationPropsAlt.getAiProxyHost();
            if (configuredHost != null && !configuredHost.trim().isEmpty()) {
                proxyHost = configuredHost;
                try {
                    proxyPort = Integer.parseInt(AppContext.applicationPropsAlt.getAiProxyPort());
                } catch (Exception e) {
                    proxyPort = 8080;
                }
                // Only a non-blank username switches to the authenticated path; the password is
                // passed on even when it is null.
                proxyUsername = AppContext.applicationPropsAlt.getAiProxyUsername();
                proxyPassword = AppContext.applicationPropsAlt.getAiProxyPassword();
            }
        }
        
        boolean authProxy = proxyHost != null && proxyUsername != null && !proxyUsername.trim().isEmpty();
        
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel gen test]  ", proxyHost == null ?
                "no proxy configured" :
                "proxy = " + proxyHost + ":" + proxyPort + (authProxy ?
                        " (authenticated, using CStudioAIProxyTunnelClient)" :
                        " (no auth)"));
        
        // Any Exception below, including JSON errors from parseModelsResponse such as a missing
        // data array, is caught, logged and turned into null.
        try {
            // An authenticated proxy goes through the proxy client; otherwise a plain connection,
            // optionally through an unauthenticated HTTP proxy.
            if (authProxy) {
                Map requestHeaders = new LinkedHashMap();
                // The /models endpoint is authenticated with the API key.
                requestHeaders.put("Authorization", "Bearer " + aiKey);
                HttpResponse modelsResponse = HttpsProxyClient.sendHttpsViaProxy(
                        "GET", 
                        modelsUrl, 
                        requestHeaders,
                        null, 
                        proxyHost, 
                        proxyPort, 
                        proxyUsername, 
                        proxyPassword,
                        10000, 
                        10000);

                // HttpsProxyClient returns status, headers and body in one object, so the same
                // parser serves both paths.
                return parseModelsResponse(modelsUrl, modelsResponse.responseCode, modelsResponse.headers, modelsResponse.body);
            }

            // With a host but no username, the request goes through an unauthenticated HTTP proxy;
            // with no host, it goes out directly.
            Proxy proxy = proxyHost != null ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)) : null;
            URL url = new URL(modelsUrl);
            HttpURLConnection connection = (HttpURLConnection)(proxy != null ? url.openConnection(proxy) : url.openConnection());

            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                // The /models endpoint is authenticated with the API key.
                connection.setRequestProperty("Authorization", "Bearer " + aiKey);

                // getResponseCode sends the request; any value other than 200, including -1 for an
                // unparseable status line, takes the error-stream branch.
                int responseCode = connection.getResponseCode();
                String responseBody;
                if (responseCode == 200) {
                    StringBuilder responseBuilder = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without separators; for JSON, line breaks outside
                            // strings are only whitespace, so the parse is unaffected.
                            responseBuilder.append(line);
                        }
                    }
                    responseBody = responseBuilder.toString();
                } else {
                    String errorBody = "";
                    // getErrorStream can be null when the server sent no body, which leaves an
                    // empty body for the log.
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        StringBuilder errorBuilder = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                errorBuilder.append(line);
                            }
                        } catch (Exception ex) {
                            // ignored
                        }
                        errorBody = errorBuilder.toString();
                    }
                    responseBody = errorBody;
                }

                return parseModelsResponse(modelsUrl, responseCode, connection.getHeaderFields(), responseBody);
            } finally {
                // The connection is disconnected whether parsing returns or throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CTraceUtils.trace((short)2, AppContext.logLevel, true, "[panel gen test]  ", "could not retrieve the live OpenAI model list from " + modelsUrl + ", falling back to the static list: " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses the {@code /models} response, returning the model ids, or {@code null} when the
     * response code is not 200.
     */
    private static List parseModelsResponse(String modelsUrl, int responseCode, Map responseHeaders, String responseBody) {

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel gen test]  ", "responseCode = " + responseCode);

        // The non-200 log line includes the body and headers to show why the request was refused.
        if (responseCode != 200) {
            CTraceUtils.trace((short)2, AppContext.logLevel, true, "[panel gen test]  ", "could not retrieve the live OpenAI model list from " + modelsUrl + ": HTTP " + responseCode + " - " + responseBody + " - headers: " + responseHeaders);
            return null;
        }

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[panel gen test]  ", "response = " + responseBody);

        // A body that is not a JSON object, or that lacks a data array, throws here;
        // fetchLiveModelIds catches it.
        JSONObject response = new JSONObject(responseBody);
        List modelIds = parseModelIds(response.getJSONArray("data"));
        if (modelIds.isEmpty()) {
            // An empty list makes the caller fall back to the static list.
            CTraceUtils.trace((short)2, AppContext.logLevel, true, "[panel gen test]  ", "the live OpenAI model list from " + modelsUrl + " was HTTP 200 but yielded no usable model ids, falling back to the static list - raw response: " + responseBody);
        }
        return modelIds;
    }
}
