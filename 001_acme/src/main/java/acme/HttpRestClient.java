/*
 * Sends one JSON REST request per call to baseUrl plus a path, with the token in the tokenHeader
 * header. get and post both go through send, which opens a new connection each time. A subclass
 * changes only the header name, by setting it after super. Exceptions and non-2xx answers are
 * logged and both become null, so a caller cannot tell a refused request from a network error.
 */
package acme;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.network.CYesHostnameVerifier;
import com.zenrano.xcommon.utils.network.CYesTrustManager;

/**
 * REST client of the trackers that take an API token in a header (Mantis: "Authorization").
 * get and post answer the body, or null when the server does not answer 2xx.
 */
public class HttpRestClient
{
	private final String baseUrl;
	private final String token;
	private final boolean acceptAnyCertificate;
	/**
	 * Read on every send, so a value a subclass sets after super is the one that goes out.
	 */
	protected String tokenHeader = "Authorization";

	public HttpRestClient(int connectorIndex, String baseUrl, String token)
	{
		this.baseUrl = baseUrl;
		this.token = token;
		// Read once, from the bug-tracking settings of this connector index; later changes to
		// those settings do not reach an existing client.
		this.acceptAnyCertificate = AppContext.bugTrackingPropsAlt.isAcceptAnyCertificate(connectorIndex);
	}

	public String get(String path)
	{
		return send("GET", path, null);
	}

	public String post(String path, String json)
	{
		return send("POST", path, json);
	}

	private String send(String method, String path, String json)
	{
		try
		{
			// The path is joined with one slash: baseUrl "B" and path "projects" give
			// "B/projects".
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/" + path).openConnection();
			// Only an HTTPS connection with the connector's setting on gets the CYesTrustManager
			// and CYesHostnameVerifier in place of the JVM defaults.
			if (conn instanceof HttpsURLConnection && acceptAnyCertificate)
			{
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new CYesTrustManager() }, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(new CYesHostnameVerifier());
			}
			conn.setRequestMethod(method);
			// 30 seconds to connect and 5 minutes to read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(300000);
			conn.setRequestProperty(tokenHeader, token);
			conn.setRequestProperty("Accept", "application/json");
			// Only post passes a body, so a GET carries neither a body nor a Content-Type.
			if (json != null)
			{
				conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(json.getBytes("UTF-8"));
				}
			}
			int code = conn.getResponseCode();
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", method + " " + conn.getURL() + " -> " + code);
			// Integer division keeps only 200-299: 204 gives 2 and is read, while 304 and 404 give
			// 3 and 4 and return null without reading the body.
			if (code / 100 != 2)
				return null;
			return CFileUtils.streamToString(conn.getInputStream());
		}
		catch (Exception e)
		{
			// Any exception, including a timeout or a TLS error, ends here as null.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while communicating with the server: " + e);
			return null;
		}
	}
}
