/*
 * Fetches text from a REST server over HTTP or HTTPS with Basic authentication and carries a
 * session cookie between calls. The constructor builds the Authorization header once and gives
 * each instance its own cookie store. It also picks the TLS setup from the URL scheme and a
 * per-protocol flag in AppContext.bugTrackingPropsAlt. fetch(restapi) appends the path to the base
 * URL and sends a GET with the stored cookie, if any. It returns the body only on status 200, and
 * null for any other status or error; status code and message are kept in fields that every fetch
 * reaching a response overwrites.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.network.CYesHostnameVerifier;
import com.zenrano.xcommon.utils.network.CYesTrustManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.ws.commons.util.Base64;

public class VersionOneClient implements ReportExportable {

    /**
     * Shared by all instances. The verifier and trust manager are created once in the static
     * block; socketFactory is rebuilt by each constructor that accepts any certificate.
     */
    static HostnameVerifier hostnameVerifier = null;
    static TrustManager trustManager = null;
    static SSLSocketFactory socketFactory = null;

    static {
        hostnameVerifier = new CYesHostnameVerifier();
        trustManager = new CYesTrustManager();
    }

    /**
     * Only the manager's store is used. The JVM-wide handler is cleared in the constructor, so
     * cookies move only through the explicit reads and adds in fetch.
     */
    private CookieManager cookieManager = null;
    private CookieStore cookieStore = null;

    private final String baseUrl;
    private final String username;
    private final String password;
    private final String authHeader;
    /**
     * Set to the base URL by the constructor and replaced by the full request URL in each fetch,
     * so after a call it holds the last address requested.
     */
    private URL url = null;
    /**
     * Stays null unless this instance accepted any certificate and built its TLS context. While
     * null, fetch leaves the connection's default factory and hostname verifier in place.
     */
    private SSLSocketFactory sslSocketFactory = null;

    /**
     * True only when the base URL scheme is https, compared case-insensitively. fetch uses it to
     * choose the HTTPS or HTTP connection path.
     */
    public boolean secure = false;

    /**
     * Start at 0 and null. They are updated only when fetch gets a response, so a call that fails
     * earlier leaves the previous values.
     */
    private int responseCode;
    private String responseMessage;

    /**
     * protocol only selects the accept-any-certificate flag; the other arguments are stored as
     * given.
     */
    public VersionOneClient(int protocol, String baseUrl, String username, String password) {

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "instantiate the VersionOne engine " + baseUrl + "...");

        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        String auth = this.username + ':' + this.password;
        // Encodes "username:password" with the platform default charset and strips CR and LF so
        // the Base64 text stays on one header line. For example, "user:pw" gives "Basic
        // dXNlcjpwdw==".
        this.authHeader = "Basic " + new String(Base64.encode(auth.getBytes())).replaceAll("\n", "").replaceAll("\r", "");

        // The encoded credentials are never traced; only a masked placeholder is logged.
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "encodedAuth = ********");

        this.cookieManager = new CookieManager();
        // ACCEPT_ALL lets cookies from any server into this instance's store.
        this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        this.cookieStore = this.cookieManager.getCookieStore();
        // Clears the JVM-wide default cookie handler, so HttpURLConnection neither stores nor
        // sends cookies on its own. This applies to every connection in the process, not just this
        // client.
        CookieHandler.setDefault(null);

        try {
            // A malformed base URL is printed and ends the constructor early. That leaves url
            // null, secure false and the TLS setup skipped; fetch still builds its own URL from
            // baseUrl later.
            this.url = new URL(this.baseUrl);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return;
        }

        if (this.url.getProtocol().equalsIgnoreCase("https")) {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "the VersionOne server is an https/SSL server");

            this.secure = true;

            // Read per protocol, so different protocols can differ in whether any certificate is
            // accepted.
            boolean acceptAnyCertificate = AppContext.bugTrackingPropsAlt.isAcceptAnyCertificate(protocol);

            if (acceptAnyCertificate) {
                CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "==> accepting ANY certificate");
                TrustManager trustAllCerts[] = {trustManager};

                try {
                    // Install the all-trusting trust manager
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // If getInstance or init throws, the empty catch leaves sslSocketFactory null
                    // and fetch falls back to the default factory and verifier.
                    sslContext.init(null, trustAllCerts, null);

                    // Each instance reaching this point overwrites the static field. The instance
                    // keeps its own reference, so later instances do not change the factory it
                    // uses.
                    VersionOneClient.socketFactory = sslContext.getSocketFactory();

                    // Use the all-trusting host verifier for this client's connections only
                    this.sslSocketFactory = VersionOneClient.socketFactory;
                } catch (Exception e) {
                }
            } else {
                // usage of a private keystore
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", " ==> accepting only certificate matching a certificate from the local/private keystore");
                // Sets the default factory for every HttpsURLConnection opened afterwards in the
                // process, not only this client's, unless a connection is given its own.
                HttpsURLConnection.setDefaultSSLSocketFactory(AppContext.sslFactory);
            }

        } else {
            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "the VersionOne server is an http server");

            this.secure = false;
        }

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "base url = " + this.baseUrl);
        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "username = " + this.username);
    }

    /**
     * Builds the request URL as baseUrl + '/' + restapi with no trimming, so a base ending in '/'
     * yields a double slash.
     */
    public String fetch(String restapi) {
        HttpURLConnection connection = null;
        try {
            this.url = new URL(this.baseUrl + '/' + restapi);

            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "connecting to url \"" + this.url + "\"");

            try {
                if (this.secure) {
                    // The cast holds because secure is true only for an https base URL, and the
                    // request URL keeps that scheme.
                    connection = (HttpsURLConnection) this.url.openConnection();
                    // Only an instance that built its own factory overrides both the factory and
                    // the hostname verifier on the connection; otherwise the JVM defaults apply.
                    if (this.sslSocketFactory != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(this.sslSocketFactory);
                        ((HttpsURLConnection) connection).setHostnameVerifier(VersionOneClient.hostnameVerifier);
                    }
                } else {
                    // With any scheme other than http, connection stays null. The next call then
                    // throws a NullPointerException, which the outer catch turns into a null
                    // result.
                    if (this.url.getProtocol().equalsIgnoreCase("http")) {
                        connection = (HttpURLConnection) this.url.openConnection();
                    }
                }
                connection.setRequestMethod("GET");
                // Allows 30 seconds to connect and 300 seconds (five minutes) for reads.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(300000);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty("Authorization", this.authHeader);
                connection.setRequestProperty("Connection", "keep-alive");
            } catch (IllegalStateException e) {
                // Thrown when the connection is already open. It is only traced, and the code
                // continues with whatever settings were already applied.
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Already connected\n");
            }

            // reuse the first locally stored cookie; if none, store the cookies returned by the server
            boolean defaultCookieSet = false;
            String cookie = null;

            try {
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "local cookie store:" + this.cookieStore);
                if (this.cookieStore != null) {
                    // Only the first cookie in the store is sent, in HttpCookie.toString form,
                    // whatever its domain or path.
                    List<HttpCookie> cookies = cookieStore.getCookies();

                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "local cookies list:" + cookies);
                    if (cookies != null) {
                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies# in the local store:" + cookies.size());
                        if (cookies.size() > 0) {
                            HttpCookie c = cookies.get(0);
                            if (c != null) {
                                cookie = c.toString();
                                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", ">>> set cookie in the message: " + cookie);
                                connection.setRequestProperty("Cookie", cookie);
                                defaultCookieSet = true;
                            } else {
                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null cookie in local store!");
                            }
                        } else {
                            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "no cookie available in local store");
                        }
                    } else {
                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null local cookies list!");
                    }
                } else {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null local cookie store!");
                }
            } catch (Exception ex) {
                // A failure here is traced and leaves defaultCookieSet false, so the response's
                // Set-Cookie headers are read instead.
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while parsing cookies: " + ex);
            }

            // When a stored cookie was sent, Set-Cookie headers are not read, so the stored cookie
            // is never replaced by a newer one from the server.
            if (!defaultCookieSet) {
                // getHeaderFields opens the connection and sends the request if it is not yet
                // open. On this path the GET goes out here, and the later connect() does nothing.
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "header fields: " + headerFields);
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies header: " + cookiesHeader);

                if (this.cookieStore != null) {
                    if (cookiesHeader != null) {
                        if (cookiesHeader.size() > 0) {
                            for (String header : cookiesHeader) {
                                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookie header: " + header);
                                if (header != null && header.length() > 0) {
                                    // HttpCookie.parse can return several cookies for one header;
                                    // only the first is stored.
                                    List<HttpCookie> cookies = HttpCookie.parse(header);

                                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies list:" + cookies);
                                    if (cookies != null) {
                                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies# in the header:" + cookies.size());
                                        if (cookies.size() > 0) {
                                            HttpCookie c = cookies.get(0);
                                            if (c != null) {
                                                // Each cookie is stored under the base URI rather
                                                // than the request URI. An unparsable base throws
                                                // URISyntaxException, which the outer catch handles.
                                                URI uri = new URI(this.baseUrl);
                                                CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "<<< saving cookie in the local store " + c.toString());
                                                this.cookieStore.add(uri, c);
                                            } else {
                                                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null cookie in the message!");
                                            }
                                        } else {
                                            CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "no cookie available in the message");
                                        }
                                    } else {
                                        CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null cookies list in the message!");
                                    }
                                } else {
                                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null or empty cookie header in the message!");
                                }
                            }
                        } else {
                            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "no cookie header in the message!");
                        }
                    } else {
                        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "null cookies header in the message");
                    }
                } else {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null local cookie store!");
                }
            }

            // Sends the request on the path where a stored cookie was set; otherwise the
            // connection is already open.
            connection.connect();

            this.responseCode = connection.getResponseCode();
            this.responseMessage = connection.getResponseMessage();

            // Only exactly 200 counts as success. A 201 or 204, for example, is traced at level 1
            // and gives null.
            if (this.responseCode != 200) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Server response: " + this.responseCode + " (" + this.responseMessage + ')');
            } else {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "Server response: " + this.responseCode + " (" + this.responseMessage + ')');
            }

            if (this.responseCode != 200) {
                try {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting...");
                    connection.disconnect();
                } catch (Exception e) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect...");
                }
                return (null);
            } else {
                // Reads the whole body into a String before disconnecting.
                String response = CFileUtils.streamToString(connection.getInputStream());
                connection.disconnect();

                return (response);
            }
        } catch (Throwable ex) {
            // Any Throwable ends here with a null result. The nested catch keeps a failing or
            // null-connection disconnect from escaping.
            CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while communicating with VersionOne server: " + ex);
            try {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting...");
                connection.disconnect();
            } catch (Exception e) {
                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect...");
            }
        }
        // Reached only from the Throwable path; every other path returns inside the try.
        return (null);
    }
}
