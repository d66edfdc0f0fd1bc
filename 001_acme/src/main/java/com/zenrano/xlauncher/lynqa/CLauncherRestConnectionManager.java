/*
 * Sends GET and POST requests carrying an X-API-KEY header to a REST server whose base URL is
 * fixed at construction. That URL's scheme decides once whether HTTPS is used, with a TLS context
 * owned by this manager. getData returns the body as a string, downloadData copies it into a
 * temporary file, and postData sends a UTF-8 JSON payload. Each request opens a fresh connection,
 * sets timeouts and headers, reads the status and disconnects. Unaccepted statuses and any thrown
 * error come back as null, with details printed to stderr.
 */
package com.zenrano.xlauncher.lynqa;

import com.zenrano.xcommon.utils.CFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Handles REST connectivity (POST and GET), over http or SSL.
 */
public class CLauncherRestConnectionManager {
	/**
	 * The base is joined directly with the request path, so path "/testRuns" under base B becomes
	 * B + "/testRuns"; no separator is added or removed.
	 */
	private final String baseUrl;
	private final String apiKey;
	/**
	 * Set only in the constructor: true for an https base URL, false for http, other schemes or an
	 * unparseable URL.
	 */
	private final boolean httpsEnabled;
	// TLS settings, applied to this manager's connections only
	private SSLContext sc = null;
	/**
	 * Captured once when the object is built, so later changes to the JVM-wide default verifier do
	 * not reach this manager's connections.
	 */
	private final HostnameVerifier hnv = HttpsURLConnection.getDefaultHostnameVerifier();

	/** Builds a connection manager for the specified base REST server URL + key
	 */
	public CLauncherRestConnectionManager(String baseUrl, String apiKey) {
		this.baseUrl = baseUrl;
		this.apiKey = apiKey;
		URL xbaseUrl=null;
		try {
			xbaseUrl = new URL(baseUrl);
		}
		catch (Throwable exc) {
			exc.printStackTrace();
			// A final field must be assigned on every constructor path, so this early-return
			// branch sets it before leaving; sc stays null here.
			httpsEnabled = false;
			return;
		}
		String protocol = xbaseUrl.getProtocol();
		if (protocol.equalsIgnoreCase("https")) {
			System.out.println("the Lynqa server is an https/SSL server");
			httpsEnabled = true;
			System.out.println("==> validating server certificates");
			// Install the platform's default trust managers
			try {
				sc = SSLContext.getInstance("TLS");
				// Null key managers, trust managers and random source make init use the platform
				// defaults, so server certificates are checked against the default trust store.
				sc.init(null, null, null);
			} catch (Exception e) {
			}
		}
		else {
			System.out.println("the Lynqa server is an http server");
			httpsEnabled = false;
		}
	}

	/** Performs a GET query, asking for a particular resource. */
	public String getData(String targetGetService) {
		URL url=null;
		HttpURLConnection conn = null;
		try {
			url = new URL(baseUrl+targetGetService);
			System.out.println("connecting to url \""+url+"\"");
			try { 
				// When httpsEnabled is false and the URL is not http, conn stays null and the next
				// call throws NullPointerException, which the outer catch turns into null.
				if (httpsEnabled==true) {
					conn = (HttpsURLConnection)url.openConnection();
					((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
					((HttpsURLConnection)conn).setHostnameVerifier(hnv);
				} else if (url.getProtocol().equalsIgnoreCase("http")) {
					conn = (HttpURLConnection)url.openConnection();
				}
				conn.setRequestMethod("GET");
				// Timeouts are in milliseconds: 30 seconds to connect, 5 minutes to read.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(300000);
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("X-API-KEY", this.apiKey);
				conn.setRequestProperty("Connection", "keep-alive");
			} catch (IllegalStateException ex) {
				System.out.println("Already connected\n");
			}
			conn.connect();
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			// 429 is treated like 200 so its body reaches the caller instead of null.
			if ((responseCode!=HttpURLConnection.HTTP_OK) && (responseCode!=429)) {
				System.err.println("Server response: "+responseCode+" ("+responseMessage+")");
			}
			String response;
			if ((responseCode==HttpURLConnection.HTTP_OK) || (responseCode==429)) {
				// HttpURLConnection's getInputStream throws for status codes of 400 and above, so
				// the 429 body has to come from the error stream.
				InputStream if_theresanerror = (responseCode==429) ? conn.getErrorStream() : conn.getInputStream();
				response = CFileUtils.streamToString(if_theresanerror);
			} else {
				InputStream if_theresanerror = conn.getErrorStream();
				// The error body is only printed; the caller sees nothing but null.
				String errorMsg = CFileUtils.streamToString(if_theresanerror);
				System.err.println("ERROR="+errorMsg);
				try {
					System.err.println("Disconnecting...");
					conn.disconnect();
				} catch (Exception exc2) {
					System.err.println("Couldn't disconnect...");
				}
				System.err.println("returning null...");
				return null;
			}
			conn.disconnect();
			return response;
		} catch (Throwable t) {
			System.err.println("Exception while communicating with VTaaS REST server: "+t);
			try {
				System.err.println("Disconnecting...");
				// conn is still null if the failure came before openConnection, so this disconnect
				// can throw too; the inner catch keeps the result null.
				conn.disconnect();
			} catch (Exception exc2) {
				System.err.println("Couldn't disconnect...");
			}
			return null;
		}
	}

	/** Performs a GET query, asking for a particular resource.
	 *  buries the response in a file. */
	public File downloadData(String targetGetService) {
		URL url=null;
		HttpURLConnection conn = null;
		try {
			url = new URL(baseUrl+targetGetService);
			System.out.println("connecting to url \""+url+"\"");
			try { 
				if (httpsEnabled==true) {
					conn = (HttpsURLConnection)url.openConnection();
					((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
					((HttpsURLConnection)conn).setHostnameVerifier(hnv);
				} else if (url.getProtocol().equalsIgnoreCase("http")) {
					conn = (HttpURLConnection)url.openConnection();
				}
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(300000);
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("X-API-KEY", this.apiKey);
				conn.setRequestProperty("Connection", "keep-alive");
			} catch (IllegalStateException ex) {
				System.out.println("Already connected\n");
			}
			conn.connect();
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			if ((responseCode!=HttpURLConnection.HTTP_OK) && (responseCode!=429)) {
				System.err.println("Server response: "+responseCode+" ("+responseMessage+")");
			}
			if ((responseCode==HttpURLConnection.HTTP_OK) || (responseCode==429)) {
				InputStream if_theresanerror = conn.getInputStream();
				// The body is copied into a temporary file created by CFileUtils; nothing here
				// deletes it, so the returned File is the caller's to handle.
				File tmpFile = CFileUtils.createTmpFile("tmp_video.wbm");
				CFileUtils.streamToFile(if_theresanerror, tmpFile);
				conn.disconnect();
				return tmpFile;
			} else {
				InputStream if_theresanerror = conn.getErrorStream();
				String errorMsg = CFileUtils.streamToString(if_theresanerror);
				System.err.println("ERROR="+errorMsg);
				try {
					System.err.println("Disconnecting...");
					conn.disconnect();
				} catch (Exception exc2) {
					System.err.println("Couldn't disconnect...");
				}
				return null;
			}
		} catch (Throwable t) {
			// Same failure path as getData: the error is printed, disconnect is attempted and null
			// is returned.
			System.err.println("Exception while communicating with XStudio REST server: "+t);
			try {
				System.err.println("Disconnecting...");
				conn.disconnect();
			} catch (Exception exc2) {
				System.err.println("Couldn't disconnect...");
			}
			return null;
		}
	}

	/** PostsData in order to contact this XStudio REST server.
	 */
	public String postData(String targetPostService, String payload) {
		URL url=null;
		HttpURLConnection conn = null;
		try {
			url = new URL(baseUrl+targetPostService);
			System.out.println("connecting to url \""+url+"\"");
			try {
				if (httpsEnabled==true) {
					conn = (HttpsURLConnection)url.openConnection();
					((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
					((HttpsURLConnection)conn).setHostnameVerifier(hnv);
				} else if (url.getProtocol().equalsIgnoreCase("http")) {
					conn = (HttpURLConnection)url.openConnection();
				}
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(300000);
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("X-API-KEY", this.apiKey);
				// Only POST requests identify the client with this consumer header; the GET
				// methods send the API key alone.
				conn.setRequestProperty("X-API-CONSUMER", "zenrano-lynqa-xlauncher");
				conn.setRequestProperty("Connection", "keep-alive");
				// The payload is encoded as UTF-8 below, matching this declared charset.
				conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				conn.setDoInput(true);
				// setDoOutput(true) is required before getOutputStream can carry a request body.
				conn.setDoOutput(true);
				// Getting the output stream opens the connection, so the later connect() call is
				// ignored.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),"UTF-8"));
				writer.write(payload);
				writer.flush();
				writer.close();
			} catch (IllegalStateException ex) {
				System.out.println("Already connected\n");
			}
			conn.connect();
			int responseCode = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			String response;
			// Accepted statuses are 200, 201, 403 and 429; anything else is logged, disconnected
			// and mapped to null.
			if (   (responseCode!=HttpURLConnection.HTTP_OK) 
			    && (responseCode!=HttpURLConnection.HTTP_CREATED)
			    && (responseCode!=403) // means "no more credits"
				 && (responseCode!=429)
				) {
				System.err.println("Server response: "+responseCode+" ("+responseMessage+")");
				try {
					System.err.println("Disconnecting...");
					conn.disconnect();
				} catch (Exception exc2) {
					System.err.println("Couldn't disconnect...");
				}
				System.err.println("returning null...");
				return null;
			}
			if (responseCode==403) {
				System.err.println("Server response: "+responseCode+" ("+responseMessage+") - No more credits");
				try {
					System.err.println("Disconnecting...");
					conn.disconnect();
				} catch (Exception exc2) {
					System.err.println("Couldn't disconnect...");
				}
				System.err.println("returning 'No more credits'...");
				// This literal must stay identical to the one
				// CLauncherRestBackend.performPostQuery compares against, or that special case
				// never fires.
				return "{\"error\":\"no more credits\"}";
			}
			// 429 reads the error stream for the same reason as in getData; 200 and 201 read the
			// normal body.
			InputStream if_theresanerror = (responseCode==429) ? conn.getErrorStream() : conn.getInputStream();
			response = CFileUtils.streamToString(if_theresanerror);
			conn.disconnect();
			return response;
		} catch (Throwable t) {
			System.err.println("Exception while communicating with XStudio REST server: "+t);
			try {
				System.err.println("Disconnecting...");
				conn.disconnect();
			} catch (Exception exc2) {
				System.err.println("Couldn't disconnect...");
			}
			return null;
		}
	}

	/** Returns the base URL of this service for the REST API.
	  */
	public String getBaseUrl() {
		// Returns the constructor's string unchanged, even when it could not be parsed as a URL.
		return baseUrl;
	}
	
}
