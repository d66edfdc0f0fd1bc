/*
 * Publishes one test case result to a remote REST API from the command line. main reads flags into
 * the static fields of RequirementCacheStore and checks them, then calls publish. publish sends
 * requests in a fixed order: authenticate, an optional getOrCreateSession, getSessionInstanceId,
 * then updateSessionTestcaseResult. httpGet and httpPost each open a new connection and store it
 * in the shared connection field, which publish reads after authenticate to pull the session
 * cookie into the cookie store. applyCookies then sends that cookie on every later request, so the
 * store must be created before the first request. Any error response ends the process with status
 * 1.
 */
package com.zenrano.xresults_publisher;

import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Holds the per-run HTTP state: the latest connection and the cookie store that carries the
 * session cookie from authenticate to the later requests.
 */
public class CResultsPublisherMain implements IConstants, IConstantsStyle, IConstantsThread
{
    /**
     * Value sent as the User-Agent header on every GET and POST.
     */
    private final String userAgent = "Mozilla/5.0";

    /**
     * Replaced by every httpGet and httpPost call, so it always refers to the most recent request.
     * publish depends on it still holding the authenticate connection when it reads the Set-Cookie
     * headers.
     */
    public HttpURLConnection connection = null;

    /**
     * Stays null until publish runs; applyCookies only logs "null local cookie store!" if it is
     * called before then.
     */
    private CookieManager    cookieManager = null;
    /**
     * Holds only JSESSIONID cookies, because publish filters them by name before adding them.
     */
    private java.net.CookieStore  cookieStore = null;

    /**
     * Runs the request sequence against RequirementCacheStore.restApiUrl using the values main has
     * already checked. Each JSON answer must have "result" equal to "success", or the method
     * prints the response and exits with 1. It updates RequirementCacheStore.sessionId when the
     * session is looked up or created.
     */
    public void publish()
    {
        // init cookie manager:
        cookieManager = new CookieManager();
        // The manager is never installed as the default cookie handler, so cookies reach the store
        // only through the manual add below.
        cookieManager.setCookiePolicy(java.net.CookiePolicy.ACCEPT_ALL);
        // Created before the first request so that applyCookies finds a store, even though it is
        // still empty during authenticate.
        cookieStore = cookieManager.getCookieStore();

        // authenticate:
        String resp = this.httpPost(RequirementCacheStore.restApiUrl + "?command=authenticate&username=" + URLEncoder.encode(RequirementCacheStore.username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(RequirementCacheStore.password, StandardCharsets.UTF_8) + "&userLanguage=en_US", "");

        // save cookie (JSESSIONID):
        java.util.List<String> cookiesHeader = (java.util.List<String>)this.connection.getHeaderFields().get("Set-Cookie");
        // Each failed check here only logs to stderr. publish then goes on, and the later requests
        // are sent without a Cookie header.
        if(this.cookieStore != null)
        {
            if(cookiesHeader != null)
            {
                if(cookiesHeader.size() > 0)
                {
                    // A response can have several Set-Cookie headers, and HttpCookie.parse can
                    // turn one header into several cookies, so both levels are looped.
                    for(String strCookie: cookiesHeader)
                    {
                        if(strCookie != null && strCookie.length() > 0)
                        {
                            java.util.List<HttpCookie> cookies = HttpCookie.parse(strCookie);
                            if(cookies != null)
                            {
                                if(cookies.size() > 0)
                                {
                                    for(HttpCookie cookie: cookies)
                                    {
                                        if(cookie != null)
                                        {
                                            try
                                            {
                                                // For a plain cookie, toString gives "name=value".
                                                // For example, "JSESSIONID=A1B2" is kept and
                                                // "lang=en" is dropped. The null URI stores the
                                                // cookie without tying it to a host.
                                                if(cookie.toString().startsWith("JSESSIONID"))// save the cookie only if it is the session one!
                                                    this.cookieStore.add(null, cookie);
                                            } catch(Exception e)
                                            {
                                                // A failed add is only reported, and the run goes on
                                                // without that cookie.
                                                System.err.println("couldn't store cookie!");
                                            }
                                        }
                                    }
                                } else
                                {
                                    System.err.println("no cookie available in the message");
                                }
                            } else
                            {
                                System.err.println("null cookies list in the message!");
                            }
                        } else
                        {
                            System.err.println("null or empty cookie header in the message!");
                        }
                    }
                } else
                {
                    System.err.println("no cookie header in the message!");
                }
            } else
            {
                System.err.println("null cookies header in the message");
            }
        } else
        {
            System.err.println("null local cookie store!");
        }

        // A negative sessionId means main accepted the campaignId, sessionName and sutId form
        // instead.
        if(RequirementCacheStore.sessionId < 0)
        {// sessionId not specified
            // Optional ids are added only when they are zero or more. With configurationId -1 and
            // agentId 7, the URL ends in "&sutId=..&agentId=7". Only the session name is
            // URL-encoded, because the other values are ints.
            resp = this.httpPost(RequirementCacheStore.restApiUrl + "?command=getOrCreateSession&campaignId=" + RequirementCacheStore.campaignId + "&sessionName=" + java.net.URLEncoder.encode(RequirementCacheStore.sessionName, StandardCharsets.UTF_8) + "&sutId=" + RequirementCacheStore.sutId + (RequirementCacheStore.configurationId >= 0 ? "&configurationId=" + RequirementCacheStore.configurationId : "") + (RequirementCacheStore.agentId >= 0 ? "&agentId=" + RequirementCacheStore.agentId : ""), "");

            // The body must be a JSON object. Otherwise the org.json constructor throws an
            // unchecked JSONException and the run stops.
            org.json.JSONObject jso = new org.json.JSONObject(resp);
            if(jso.getString("result").equals("success") == false)
            {
                System.err.println("getOrCreateSession() returned an error:");
                System.err.println(resp);
                // Exiting here skips the instance lookup and the update, since they need a valid
                // session id.
                System.exit(1);
            }
            // Written back to the shared static so the later URLs use the id the server resolved.
            RequirementCacheStore.sessionId = jso.getInt("id");
            // optBoolean returns false when "created" is missing, so such an answer is printed as
            // an existing session.
            System.out.println("> sessionId=" + RequirementCacheStore.sessionId + (jso.optBoolean("created") ? " (created)" : " (existing)"));
        }

        // Sent as a GET. agentId is added only when it was given, the same way as in
        // getOrCreateSession.
        resp = this.httpGet(RequirementCacheStore.restApiUrl + "?command=getSessionInstanceId&sessionId=" + RequirementCacheStore.sessionId + (RequirementCacheStore.agentId >= 0 ? "&agentId=" + RequirementCacheStore.agentId : ""));

        org.json.JSONObject jso = new org.json.JSONObject(resp);
        if(jso.getString("result").equals("success") == false)
        {
            System.err.println("getSessionInstanceId() returned an error (is the agent assigned to session " + RequirementCacheStore.sessionId + "?):");
            System.err.println(resp);
            System.exit(1);
        }
        // Used only as a query parameter of the update request.
        int instanceId = jso.getInt("id");
        System.out.println("> instanceId=" + instanceId);

        // Builds the JSON body by joining strings. status is written as a bare number, and the
        // messages text goes through JSONObject.quote, which adds the surrounding quotes and
        // escapes characters, so a"b becomes "a\"b".
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("   \"step\": [");
        sb.append("      {");
        sb.append("      \"timestamp\": \"" + CCalendarUtils.getCurrentTime() + "\",");
        sb.append("      \"status\": " + RequirementCacheStore.result + ",");
        sb.append("      \"comments\": " + org.json.JSONObject.quote(RequirementCacheStore.messages) + ",");
        sb.append("      }");
        sb.append("   ]");
        sb.append("}");

        // The ids go in the query string and the step JSON goes in the request body.
        resp = this.httpPost(RequirementCacheStore.restApiUrl + "?command=updateSessionTestcaseResult&sessionId=" + RequirementCacheStore.sessionId + "&testcaseId=" + RequirementCacheStore.testcaseId + "&instanceId=" + instanceId, sb.toString());

        jso = new org.json.JSONObject(resp);
        // On success, resultToString prints the numeric result as text, following the codes listed
        // in printUsage.
        if(jso.getString("result").equals("success") == false)
        {
            System.err.println("updateSessionTestcaseResult() returned an error:");
            System.err.println(resp);
            System.exit(1);
        } else
            System.out.println("> updated result with " + CUtils.resultToString(RequirementCacheStore.result));
    }

    /**
     * Opens a fresh connection, adds the stored cookie, sends the GET and returns the body with
     * line breaks removed. HttpURLConnection throws an IOException from getInputStream for error
     * status codes, and that exception reaches the caller unchecked through sneakyThrow.
     */
    public String httpGet(String strURL)
    {
        try
        {
            // The full URL is logged here. No GET in publish carries the password.
            System.err.println("************* [GET]   " + strURL);
            URL obj = new URL(strURL);
            // Overwrites the shared field, so the connection from the previous request is no
            // longer reachable through it.
            this.connection = (HttpURLConnection)obj.openConnection();

            // Request headers can only be set before the connection is made, so cookies and
            // headers are applied before getResponseCode sends the request.
            this.applyCookies();

            this.connection.setRequestMethod("GET");

            // Both timeouts are in milliseconds: 30 * 1000 = 30000 ms to connect, and 5 * 60 *
            // 1000 = 300000 ms between reads.
            this.connection.setConnectTimeout(30 * 1000);// 30 sec
            this.connection.setReadTimeout(5 * 60 * 1000);// 5 min

            // add request header
            this.connection.setRequestProperty("User-Agent", this.userAgent);
            // generate the X-Request-ID header:
            String xrid = "xrid-" + Long.toUnsignedString(new java.util.Random().nextLong(), 36) + Long.toUnsignedString(System.currentTimeMillis(), 36);
            // Joins a base-36 random long and the base-36 current time in milliseconds. The
            // unsigned conversion keeps negative random values from adding a minus sign, and each
            // request gets a new value.
            this.connection.setRequestProperty("X-Request-ID", xrid);

            // Calling getResponseCode is what actually sends the request and reads the status
            // line.
            int responseCode = this.connection.getResponseCode();

            System.out.println("Response Code : " + responseCode);

            // readLine strips line endings, so a multi-line body comes back joined with no
            // separators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
            String line;
            StringBuffer response = new StringBuffer();

            while((line = reader.readLine()) != null)
            {
                response.append(line);
            }
            String sresponse = response.toString();
            System.out.println("response: " + sresponse + ".");
            reader.close();

            // The field still points at this closed connection until the next request replaces it.
            this.connection.disconnect();

            return sresponse;
        } catch(Throwable e)
        {
            // Rethrows checked exceptions such as IOException without a throws clause. The throw
            // keyword tells the compiler that no return is missing.
            throw sneakyThrow(e);
        }
    }

    /**
     * Works like httpGet, but writes strPostBody as a JSON request body and masks the password in
     * the logs.
     */
    private String httpPost(String strURL, String strPostBody)
    {
        try
        {
            // never log the password:
            String strLogURL = strURL.replaceAll("password=[^&]*", "password=***");
            // The regex stops at the next '&'. A password that was encoded as "a%26b" is therefore
            // masked whole: "password=a%26b&userLanguage=en_US" becomes
            // "password=***&userLanguage=en_US".
            System.err.println("************* [POST]  " + strLogURL);
            URL obj = new URL(strURL);
            this.connection = (HttpURLConnection)obj.openConnection();

            this.applyCookies();

            this.connection.setRequestMethod("POST");

            this.connection.setConnectTimeout(30 * 1000);// 30 sec
            this.connection.setReadTimeout(5 * 60 * 1000);// 5 min

            // add request header
            this.connection.setRequestProperty("User-Agent", this.userAgent);
            // generate the X-Request-ID header:
            String xrid = "xrid-" + Long.toUnsignedString(new java.util.Random().nextLong(), 36) + Long.toUnsignedString(System.currentTimeMillis(), 36);
            this.connection.setRequestProperty("X-Request-ID", xrid);

            // Content-Length has to count bytes, not characters. For example, "é" is one char but
            // 2 UTF-8 bytes. authenticate and getOrCreateSession send "", which gives a length of
            // 0.
            byte[] requestPayload = strPostBody.getBytes("UTF8");
            int requestPayloadLength = requestPayload.length;
            this.connection.addRequestProperty("Content-Type", "application/json");
            this.connection.setRequestProperty("Content-Length", "" + requestPayloadLength);

            // Must be set before getOutputStream, which otherwise throws a ProtocolException.
            this.connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(this.connection.getOutputStream());
            wr.write(requestPayload);
            wr.flush();
            // The body is written and closed before getResponseCode, which completes the request.
            wr.close();

            // connection is the same instance field as this.connection.
            int responseCode = connection.getResponseCode();
            System.out.println("\nSending 'POST' request to URL : " + strLogURL);
            System.out.println("Response Code : " + responseCode);

            BufferedReader reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
            String line;
            StringBuffer response = new StringBuffer();

            while((line = reader.readLine()) != null)
            {
                response.append(line);
            }
            String sresponse = response.toString();
            System.out.println("response: " + sresponse + ".");
            reader.close();

            this.connection.disconnect();

            return sresponse;
        } catch(Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends only the first cookie in the store as the Cookie header, in "name=value" form. Since
     * publish stores only JSESSIONID cookies, that is the session cookie. Any exception is logged
     * rather than thrown, so a request can go out without cookies.
     */
    private void applyCookies()// applies local cookies to the HTTP connection:
    {
        java.util.List<HttpCookie> cookies = null;
        try
        {
            if(this.cookieStore != null)
            {
                cookies = this.cookieStore.getCookies();
                if(cookies != null)
                {
                    if(cookies.size() > 0)
                    {
                        // If the store holds several cookies, only index 0 is sent.
                        HttpCookie cookie = cookies.get(0);
                        if(cookie != null)
                        {
                            String strCookie = cookie.toString();
                            this.connection.setRequestProperty("Cookie", strCookie);
                        } else
                        {
                            System.err.println("null cookie in local store!");
                        }
                    } else
                    {
                        System.err.println("no cookie available in local store");
                    }
                } else
                {
                    System.err.println("null local cookies list!");
                }
            } else
            {
                System.err.println("null local cookie store!");
            }
        } catch(Exception ex)
        {
            System.err.println("Exception while parsing cookies: " + ex);
        }
    }

    /**
     * Reads the flags in any order into the RequirementCacheStore statics; when a flag is
     * repeated, the last value wins. It then checks that the required values are present, prints a
     * summary and runs publish. Every rejection prints usage and exits with 1.
     */
    public static void main(String[] args)
    {
        System.out.println("starting XResultsPublisher 15sp8 build#49...");

        System.out.println("parsing arguments...");
        // Declared outside the loop so the NumberFormatException handler can name the flag. For
        // "--sessionId abc" it prints "value of --sessionId has not the right type".
        String token = "";
        try
        {
            for(int k = 0; k < args.length; k++)
            {
                token = args[k];
                if(token.equals("--restApiUrl"))
                {
                    System.out.println("> reading restApiUrl...");
                    // ++k consumes the value and advances the index past it. A flag that comes
                    // last with no value, such as a trailing "--username", throws
                    // ArrayIndexOutOfBoundsException and leads to "incorrect number of arguments".
                    RequirementCacheStore.restApiUrl = args[++k];
                    continue;
                }
                if(token.equals("--username"))
                {
                    System.out.println("> reading username...");
                    RequirementCacheStore.username = args[++k];
                    continue;
                }
                if(token.equals("--password"))
                {
                    System.out.println("> reading password...");
                    RequirementCacheStore.password = args[++k];
                    continue;
                }
                if(token.equals("--sessionId"))
                {
                    System.out.println("> reading sessionId...");
                    RequirementCacheStore.sessionId = Integer.parseInt(args[++k]);
                    continue;
                }
                if(token.equals("--testcaseId"))
                {
                    System.out.println("> reading testcaseId...");
                    RequirementCacheStore.testcaseId = Integer.parseInt(args[++k]);
                    continue;
                }
                if(token.equals("--result"))
                {
                    System.out.println("> reading result...");
                    // Short.parseShort accepts only -32768..32767. Anything outside that range is
                    // reported as the wrong type.
                    RequirementCacheStore.result = Short.parseShort(args[++k]);
                    continue;
                }
                if(token.equals("--messages"))
                {
                    System.out.println("> reading messages...");
                    RequirementCacheStore.messages = args[++k];
                    continue;
                }
                if(token.equals("--campaignId"))
                {
                    System.out.println("> reading campaignId...");
                    RequirementCacheStore.campaignId = Integer.parseInt(args[++k]);
                    continue;
                }
                if(token.equals("--sessionName"))
                {
                    System.out.println("> reading sessionName...");
                    RequirementCacheStore.sessionName = args[++k];
                    continue;
                }
                if(token.equals("--sutId"))
                {
                    System.out.println("> reading sutId...");
                    RequirementCacheStore.sutId = Integer.parseInt(args[++k]);
                    continue;
                }
                if(token.equals("--configurationId"))
                {
                    System.out.println("> reading configurationId...");
                    RequirementCacheStore.configurationId = Integer.parseInt(args[++k]);
                    continue;
                }
                if(token.equals("--agentId"))
                {
                    System.out.println("> reading agentId...");
                    RequirementCacheStore.agentId = Integer.parseInt(args[++k]);
                    continue;
                }
                // Any token that is not a known flag is rejected, including a stray value without
                // its flag.
                System.err.println("incorrect argument: " + token);
                printUsage();
                System.exit(1);
            }
        } catch(java.lang.NumberFormatException e)
        {
            System.err.println("value of " + token + " has not the right type");
            printUsage();
            System.exit(1);
        } catch(java.lang.ArrayIndexOutOfBoundsException e)
        {
            System.err.println("incorrect number of arguments");
            printUsage();
            System.exit(1);
        }

        if(RequirementCacheStore.restApiUrl == null || RequirementCacheStore.restApiUrl.trim().length() <= 10)
        {
            System.err.println("missing or invalid restApiUrl parameter!");
            printUsage();
            System.exit(1);
        }
        if(RequirementCacheStore.username == null || RequirementCacheStore.username.trim().length() == 0)
        {
            System.err.println("missing or invalid username parameter!");
            printUsage();
            System.exit(1);
        }
        if(RequirementCacheStore.password == null || RequirementCacheStore.password.trim().length() == 0)
        {
            System.err.println("missing or invalid password parameter!");
            printUsage();
            System.exit(1);
        }
        // sessionId *OR* campaignId+sessionName+sutId must be provided:
        boolean get_or_create_session = (RequirementCacheStore.campaignId >= 0 || RequirementCacheStore.sessionName != null || RequirementCacheStore.sutId >= 0 || RequirementCacheStore.configurationId >= 0);
        // Any one of campaignId, sessionName, sutId or configurationId turns on the session-lookup
        // form. agentId is left out, so it can be combined with either form.
        if(RequirementCacheStore.sessionId >= 0)
        {
            // Giving an explicit sessionId together with any lookup value is refused, because the
            // two forms are mutually exclusive.
            if(get_or_create_session)
            {
                System.err.println("sessionId cannot be combined with campaignId, sessionName, sutId or configurationId!");
                printUsage();
                System.exit(1);
            }
        } else
        {
            // If configurationId is the only lookup value given, this check passes, but the
            // campaignId check below then fails.
            if(!get_or_create_session)
            {
                System.err.println("missing or invalid sessionId parameter (or campaignId + sessionName + sutId)!");
                printUsage();
                System.exit(1);
            }

            // Each required lookup value is checked on its own, so the message names the first one
            // that is missing.
            if(RequirementCacheStore.campaignId < 0)
            {
                System.err.println("missing or invalid campaignId parameter!");
                printUsage();
                System.exit(1);
            }
            if(RequirementCacheStore.sessionName == null || RequirementCacheStore.sessionName.trim().length() == 0)
            {
                System.err.println("missing or invalid sessionName parameter!");
                printUsage();
                System.exit(1);
            }
            if(RequirementCacheStore.sutId < 0)
            {
                System.err.println("missing or invalid sutId parameter!");
                printUsage();
                System.exit(1);
            }
        }

        // testcaseId, result, messages required:
        if(RequirementCacheStore.testcaseId < 0)
        {
            System.err.println("missing or invalid testcaseId parameter!");
            printUsage();
            System.exit(1);
        }
        // Only negative values, including the default -1, are refused here.
        if(RequirementCacheStore.result < 0)
        {
            System.err.println("missing or invalid result parameter!");
            printUsage();
            System.exit(1);
        }
        // A messages value made only of whitespace counts as missing.
        if(RequirementCacheStore.messages == null || RequirementCacheStore.messages.trim().length() == 0)
        {
            System.err.println("missing or invalid messages parameter!");
            printUsage();
            System.exit(1);
        }

        System.out.println("------------------------------------------------");
        System.out.println("restApiUrl  : " + RequirementCacheStore.restApiUrl);
        System.out.println("username    : " + RequirementCacheStore.username);
        // Fixed mask, so the password length is not revealed.
        System.out.println("password    : " + "********");
        if(RequirementCacheStore.sessionId >= 0)
        {
            System.out.println("sessionId   : " + RequirementCacheStore.sessionId);
        } else
        {
            System.out.println("campaignId  : " + RequirementCacheStore.campaignId);
            System.out.println("sessionName : " + RequirementCacheStore.sessionName);
            System.out.println("sutId       : " + RequirementCacheStore.sutId);
            if(RequirementCacheStore.configurationId >= 0)
                System.out.println("configId    : " + RequirementCacheStore.configurationId);
        }
        if(RequirementCacheStore.agentId >= 0)
            System.out.println("agentId     : " + RequirementCacheStore.agentId);
        System.out.println("testcaseId  : " + RequirementCacheStore.testcaseId);
        System.out.println("result      : " + CUtils.resultToString(RequirementCacheStore.result));
        System.out.println("messages    : " + RequirementCacheStore.messages);
        System.out.println("------------------------------------------------");
        System.out.println("");

        System.out.println("java.library.path : " + System.getProperty("java.library.path"));
        System.out.println("current location  : " + CUtils.getCurrentLocation());
        System.out.println("user home dir     : " + System.getProperty("user.home"));

        // Created only after every check has passed, because publish reads the statics without
        // checking them again.
        CResultsPublisherMain mappingGenerator = new CResultsPublisherMain();
        mappingGenerator.publish();
    }

    /**
     * Prints to stdout, while the error line before it goes to stderr. The two forms shown match
     * the sessionId and lookup branches that main enforces.
     */
    private static void printUsage()
    {
        System.out.println("Usage: XResultsPublisher.exe --restApiUrl  <url>");
        System.out.println("                             --username    <username>");
        System.out.println("                             --password    <password>");
        System.out.println("                             --sessionId   <sessionId>");
        System.out.println("                            [--agentId     <agentId>]");
        System.out.println("                             --testcaseId  <testcaseId>");
        System.out.println("                             --result      <result>");
        System.out.println("                             --messages    <messages>");
        System.out.println("");
        System.out.println("   or: XResultsPublisher.exe --restApiUrl  <url>");
        System.out.println("                             --username    <username>");
        System.out.println("                             --password    <password>");
        System.out.println("                             --campaignId  <campaignId>");
        System.out.println("                             --sessionName <sessionName>");
        System.out.println("                             --sutId       <sutId>");
        System.out.println("                            [--configurationId <configurationId>]");
        System.out.println("                            [--agentId     <agentId>]");
        System.out.println("                             --testcaseId  <testcaseId>");
        System.out.println("                             --result      <result>");
        System.out.println("                             --messages    <messages>");
        System.out.println("");
        System.out.println("Where:");
        System.out.println("  <username>    is the username of an ZenraNo account");
        System.out.println("  <password>    is the clear-text password of the username");
        System.out.println("  <sessionName> is the name of the session to publish into (e.g. the CI build tag).");
        System.out.println("                If campaign <campaignId> has no session with this name yet, it is created");
        System.out.println("                (with SUT <sutId>, configuration <configurationId> and agent <agentId>).");
        System.out.println("                Otherwise the existing session is used and those 3 parameters are ignored.");
        System.out.println("  <agentId>     is the agent the result is published for ([Web client] agent if not provided)");
        System.out.println("  <result>   can take one of those values: ");
        System.out.println("       0 = NOT_EXECUTED");
        System.out.println("       1 = SUCCESS");
        System.out.println("       2 = FAILURE");
        System.out.println("       3 = INDEFINITE");
        System.out.println("       4 = NOT_EXECUTABLE");
    }

    // rethrows any throwable (checked or not) without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. At the
        // call sites T is inferred as an unchecked type, and the RuntimeException return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T)thrown;
    }
}
