/*
 * Talks to an XStudio REST server over HTTP or HTTPS, sending a Basic Authorization header and a
 * session cookie kept in a private cookie store. The public entry points getText, getToFile,
 * postJson and postFile each pass to a private sender. That sender opens a connection, sets
 * timeouts and headers, attaches the stored cookie, and returns the response body as text or
 * writes it to a file. When no cookie was attached, the JSESSIONID from the response's Set-Cookie
 * headers is saved for later requests. On a 401 the sender asks reauthenticateIfStale for a fresh
 * session and retries once; the shared authGeneration counter stops concurrent failures from all
 * logging in again.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.apache.ws.commons.util.Base64;

public class XStudioRestClient implements ReportExportable
{
	/**
	 * Private cookie manager with an accept-all policy; its store is read and written only by
	 * attachCookies and storeCookies, never through a JVM-wide handler.
	 */
	private final CookieManager cookieManager;
	private final CookieStore cookieStore;
	
	
	private final String baseUrl;
	private final String username;
	private final String password;
	/**
	 * Precomputed "Basic <base64(username:password)>" value, sent unchanged on every request
	 * alongside the session cookie.
	 */
	private final String authHeader;
	
	
	/**
	 * True only when the base URL parsed and its protocol is https; the senders choose the
	 * connection cast from it.
	 */
	private final boolean secure;

	
	/* bumped each time a new session is created (successful authenticate) and used to tell concurrent
     	requests that one of them already did the re-authentication so they should just retry instead of
     	re-authenticating too. */
 	private volatile int authGeneration = 0;
	/**
	 * Monitor for reauthenticateIfStale, so that only one thread at a time compares the generation
	 * and logs in again.
	 */
	private final Object authLock = new Object();

 	
	/**
	 * Stores the credentials, builds the Authorization header and cookie store, then derives the
	 * secure flag from the base URL's protocol.
	 */
	public XStudioRestClient(String baseUrl_, String username_, String password_)
	{
		
		baseUrl = baseUrl_;
		username = username_;
		password = password_;
				

		 // BASIC AUTHENTICATION
		 String userpass = username + ":" + password;
		 // The Base64 output is stripped of CR and LF so that an encoder that wraps long output
		 // still yields a single-line header value.
		 authHeader = ("Basic " + new String(Base64.encode(userpass.getBytes()))).replaceAll("\n", "").replaceAll("\r", "");
		 CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "encodedAuth = ******");

		 
		 // SETTING COOKIES
		 cookieManager = new CookieManager();
		 cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		 cookieStore = cookieManager.getCookieStore();
		 
		 // Clearing the default handler keeps HttpURLConnection from managing cookies on its own,
		 // so only the headers set by attachCookies are sent.
		 CookieHandler.setDefault(null);
	        
		 
		 
		 // SETTING SECURE CONNECTION
		 URL url=null;
		 try
		 {
			 // A malformed base URL is caught below: secure becomes false and the constructor
			 // returns early, skipping the connection traces.
			 url = new URL(baseUrl);
		 }
		 catch(Throwable t) { t.printStackTrace(); secure = false; return; }
		 
		 secure = url.getProtocol().equalsIgnoreCase("https");
		 
		 if(secure)
		 {
			 CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "the XStudio server is an https/SSL server");
		 }
		 else
		 {
			 CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "the XStudio server is an http server");
		 }	
		        
		 
		 CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "base url = " + baseUrl);
		 CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "username = " + username);
		 CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "password = ******");
			       
	}

		 
	/**
	 * Opens a new server session and returns the server's reply text, or null if the login request
	 * failed.
	 */
	public String authenticate()
	{
		// flush txt auth cookie from previous session
		cookieStore.removeAll();

		// Credentials go in the query string, URI-escaped, so characters such as '&' or '=' in a
		// password don't split parameters; sendPost masks the password value when it traces the
		// URL.
		String cmd = "?command=authenticate"
			   + "&username=" + CTextUtils.escapeURIParameters(username)
			   + "&password=" + CTextUtils.escapeURIParameters(password)
			   + "&userLanguage=en_US";
		// authentication is sent as a POST with an empty body, without retry
		String respText = sendPost(cmd, "", false);

		// Only a successful login bumps the generation, so a failed attempt leaves waiting
		// requests comparing against the old value.
		if(respText != null)
			authGeneration++;

		return respText;
	}

	/**
	 * Called after a 401, with the generation the failed request started under; returns true when
	 * the caller should retry.
	 */
	private boolean reauthenticateIfStale(int requestGeneration)
	{
		// Holding the lock makes the compare-then-authenticate step atomic among callers of this
		// method. If two requests fail on generation 3, the first logs in and moves the counter to
		// 4. The second then sees 4 != 3 and retries without logging in again.
		synchronized (authLock)
		{
			// another thread already re-authenticated while we were retrying: just retry with the new session
			if(authGeneration != requestGeneration)
				return true;

			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[sql query eng ]  ", "session expired or invalidated on the server: re-authenticating...");

			// authenticate sends its POST with allowRetry false, so a 401 on the login itself
			// returns null here instead of recursing into this method.
			if(authenticate() == null)
			{
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "re-authentication failed!");
				return false;
			}

			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[sql query eng ]  ", "re-authentication successful");

			return true;
		}
	}

	/**
	 * Returns the body of a GET as text, or null on any non-200 status or exception.
	 */
	public String getText(String servlet_path)
	{
		return sendGet(servlet_path, true);
	}
  	
	/**
	 * allowRetry is true on the first call and false on the single retry after re-authentication,
	 * which caps a request at two attempts.
	 */
	private String sendGet(String servlet_path, boolean allowRetry)
	{
		// The generation is captured before sending, so a later 401 can tell whether a re-login
		// has happened since this request began.
		int requestGeneration = authGeneration;

		HttpURLConnection conn=null;
		
		try
		{
			// connect to the XStudio REST server
			URL url = new URL(baseUrl+servlet_path);	
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "connecting to url \""+url+"\"");
	
	    	try
	    	{
	    		// The cast follows the secure flag computed once in the constructor, not the
	    		// per-request URL.
	    		if(secure)
	    			conn = (HttpsURLConnection) url.openConnection();
	    		else if(url.getProtocol().equalsIgnoreCase("http"))
	    			conn = (HttpURLConnection) url.openConnection();
	
	    		conn.setRequestMethod("GET");
	
	    		// Timeouts in milliseconds: 30000 is 30 seconds to connect and 300000 is 5 minutes
	    		// to read.
	    		conn.setConnectTimeout(30000);
	
	    		// This will make sure that the connection does not hang endlessly and connection
	    		// is disconnected if data is taking longer than the timeout
	    		conn.setReadTimeout(300000);
	
	    		conn.setRequestProperty("Cache-Control", "no-cache");
		        conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("Authorization", authHeader);
				conn.setRequestProperty("Connection", "keep-alive");
				// The request ID is "xrid-" plus an unsigned random long in base 36, followed by
				// the current time in milliseconds in base 36.
				conn.setRequestProperty("X-Request-ID","xrid-"+Long.toUnsignedString(new Random().nextLong(),36)+Long.toUnsignedString(System.currentTimeMillis(),36));
	        }
			catch(IllegalStateException ise)
			{
				// setRequestMethod and setRequestProperty throw IllegalStateException once the
				// connection is open; that case is only traced and the request goes on.
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Already connected\n");
			}
	
			// cookies
			boolean cookieFound = attachCookies(conn);
			
			// make the connection and retrieve the HTML response
			conn.connect();
			               
			// getResponseCode sends the request if needed and blocks until the status line
			// arrives, bounded by the read timeout.
			int responseCode = conn.getResponseCode();

			// in case we couldn't find & set any local cookie --> keep any cookie identified in the message's header
			if(!cookieFound)
				storeCookies(conn);
			
			String msgResponse = conn.getResponseMessage();
			
			if(responseCode!=200)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Server response: " + responseCode + " ("+msgResponse+")");
	
			// an error occurred
			if(responseCode != 200)
			{
				// The error body is read and printed before disconnecting. After that, a 401 on a
				// first attempt may trigger one re-authentication and one retry; any other status
				// returns null.
				InputStream err = conn.getErrorStream();
				final String errorMessage = CFileUtils.streamToString(err);
				System.err.println("ERROR=" + errorMessage);
				
				try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); conn.disconnect();}
				catch (Exception e) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }

				// session expired or invalidated server side: re-authenticate and retry once
				if(responseCode == 401 && allowRetry && reauthenticateIfStale(requestGeneration))
					return sendGet(servlet_path, false);

				return null;
			}
	
			// read the output from the server
			InputStream is = conn.getInputStream();
			// The whole body is read into memory, so large downloads should go through getToFile
			// instead.
			final String strTmp = CFileUtils.streamToString(is);
	
	    	conn.disconnect();
	    	
	        return strTmp;
		}
		catch (Throwable e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while communicating with XStudio REST server: " + e);

			try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); conn.disconnect();}
			catch (Exception e1) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }
			
			return null;
		}
	}
	
	
  	// -------------------------------------------------------------------------
 	// sendGetToFile()
 	//
 	// INPUT:
 	//		1) URL of resource
 	// 		2) destination file
 	// -------------------------------------------------------------------------
		 
  	
	public String getToFile(String servlet_path, File destFile)
	{
		// Streams a GET body into destFile. It returns null on success and on failure alike, so
		// the only result is the written file.
		return sendGetToFile(servlet_path, destFile, true);
	}

	/**
	 * Same flow as sendGet, except that a 200 body is copied to the file with no in-memory string.
	 */
	private String sendGetToFile(String servlet_path, File destFile, boolean allowRetry)
	{
		// The generation is captured up front for the same stale-session check as in sendGet.
		int requestGeneration = authGeneration;

		HttpURLConnection conn=null;
		
		try
		{
			// connect to the XStudio REST server
			URL url = new URL(baseUrl+servlet_path);	
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "connecting to url \""+url+"\"");
	
	    	try
	    	{
	    		if(secure)
	    			conn = (HttpsURLConnection) url.openConnection();
	    		else if(url.getProtocol().equalsIgnoreCase("http"))
	    			conn = (HttpURLConnection) url.openConnection();
	
	    		conn.setRequestMethod("GET");
	
	    		conn.setConnectTimeout(30000);
	
	    		// This will make sure that the connection does not hang endlessly and connection
	    		// is disconnected if data is taking longer than the timeout
	    		conn.setReadTimeout(300000);
	
	    		conn.setRequestProperty("Cache-Control", "no-cache");
		        conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("Authorization", authHeader);
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("X-Request-ID","xrid-"+Long.toUnsignedString(new Random().nextLong(),36)+Long.toUnsignedString(System.currentTimeMillis(),36));
	        }
			catch(IllegalStateException ise)
			{
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Already connected\n");
			}
	
			// cookies
			boolean cookieFound = attachCookies(conn);
			
			// make the connection and retrieve the HTML response
			conn.connect();
			               
			int responseCode = conn.getResponseCode();

			// in case we couldn't find & set any local cookie --> keep any cookie identified in the message's header
			if(!cookieFound)
				storeCookies(conn);
			
			String msgResponse = conn.getResponseMessage();
			
			if(responseCode!=200)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Server response: " + responseCode + " ("+msgResponse+")");
	
			// an error occurred
			if(responseCode != 200)
			{
				InputStream err = conn.getErrorStream();
				final String errorMessage = CFileUtils.streamToString(err);
				System.err.println("ERROR=" + errorMessage);
				
				try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); conn.disconnect();}
				catch (Exception e) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }

				// session expired or invalidated server side: re-authenticate and retry once
				if(responseCode == 401 && allowRetry && reauthenticateIfStale(requestGeneration))
					return sendGetToFile(servlet_path, destFile, false);

				return null;
			}
	
			// read the output from the server to the destination file
			InputStream is = conn.getInputStream();
			// The file is written only after a 200 status, so a 401 followed by a retry never
			// leaves a partial error body in it.
			CFileUtils.streamToFile(is, destFile);
	
	    	conn.disconnect();
	    	
	        return null;
		}
		catch (Throwable e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while communicating with XStudio REST server: " + e);

			try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); conn.disconnect();}
			catch (Exception e1) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }
			
			return null;
		}
	}
	
		
	/**
	 * POSTs a JSON string and returns the reply text, treating both 200 and 201 as success.
	 */
	public String postJson(String servlet_path, String jsonContent)
	{
		return sendPost(servlet_path, jsonContent, true);
	}

	/**
	 * Also used by authenticate with an empty body and allowRetry false, which keeps login
	 * failures from re-entering the re-authentication path.
	 */
	private String sendPost(String servlet_path, String jsonContent, boolean allowRetry)
	{

		int requestGeneration = authGeneration;

		HttpURLConnection conn=null;
		// Declared outside the inner try because attachCookies runs inside it, while the
		// Set-Cookie decision comes after connect.
		boolean cookieFound=false;
		
		try
		{
			// connect to the XStudio REST server
			URL url = new URL(baseUrl+servlet_path);	
			// The password query value is masked in the trace. For example
			// "...&password=abc&userLanguage=en_US" logs as
			// "...&password=******&userLanguage=en_US".
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "connecting to url \""+url.toString().replaceFirst("password=[^&]*", "password=******")+"\"");
	
	    	try
	    	{
	    		if(secure)
	    			conn = (HttpsURLConnection) url.openConnection();
	    		else if(url.getProtocol().equalsIgnoreCase("http"))
	    			conn = (HttpURLConnection) url.openConnection();
	
	    		conn.setRequestMethod("POST");
	
	    		conn.setConnectTimeout(30000);
	
	    		// This will make sure that the connection does not hang endlessly and connection
	    		// is disconnected if data is taking longer than the timeout
	    		conn.setReadTimeout(300000);
	
	    		conn.setRequestProperty("Cache-Control", "no-cache");
		        conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("Authorization", authHeader);
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("X-Request-ID","xrid-"+Long.toUnsignedString(new Random().nextLong(),36)+Long.toUnsignedString(System.currentTimeMillis(),36));
				// The body is encoded as UTF-8 below, matching the charset declared in this
				// header.
				conn.setRequestProperty("Content-Type","application/json;charset=utf-8");
				
				// Cookies must be attached before getOutputStream, which opens the connection and
				// freezes the request headers.
				cookieFound = attachCookies(conn);
				
				conn.setDoOutput(true);
				
				
				// Writing the body opens the connection, so the later connect() call finds it
				// already connected.
				BufferedWriter pwriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
				pwriter.write(jsonContent);
				pwriter.flush();
				pwriter.close();
	        }
			catch(IllegalStateException ise)
			{
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Already connected\n");
			}
	
			
	
			// make the connection and retrieve the HTML response
			conn.connect();
			               
			// Status and cookie handling match the GET path, but no error body is read on failure.
			int responseCode = conn.getResponseCode();

			// in case we couldn't find & set any local cookie --> keep any cookie identified in the message's header
			if(!cookieFound)
				storeCookies(conn);
			
			String msgResponse = conn.getResponseMessage();
			
			// HTTP_CREATED is 201; a POST that creates a resource succeeds with it as well as with
			// 200.
			if(responseCode!=200 && responseCode!=HttpURLConnection.HTTP_CREATED)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Server response: " + responseCode + " ("+msgResponse+")");
	
			// an error occurred
			if(responseCode != 200 && responseCode != HttpURLConnection.HTTP_CREATED)
			{
				
				// After disconnecting, a first-attempt 401 triggers one re-authentication and one
				// retry; any other status returns null.
				try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); conn.disconnect();}
				catch (Exception e) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }

				// session expired or invalidated server side: re-authenticate and retry once
				if(responseCode == 401 && allowRetry && reauthenticateIfStale(requestGeneration))
					return sendPost(servlet_path, jsonContent, false);

				return null;
			}
	
			// read the output from the server
			InputStream is = conn.getInputStream();
			final String strTmp = CFileUtils.streamToString(is);
	
	    	conn.disconnect();
	    	
	        return strTmp;
		}
		catch (Throwable e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while communicating with XStudio REST server: " + e);

			try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); conn.disconnect();}
			catch (Exception e1) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }
			
			return null;
		}
	}
	
	
  	// -------------------------------------------------------------------------
 	// postFile()
 	//
 	// INPUT:
 	//		1) URL of resource
 	// 		2) file to upload
 	// -------------------------------------------------------------------------
		 
  	
	public String postFile(String servlet_path, File fileToCast)
	{
		// Uploads a file as multipart/form-data under the part name "file", retrying once on 401
		// after re-authentication.
		return sendPostFile( servlet_path, fileToCast, true);
	}
	
	/**
	 * Builds the multipart body by hand, with every line ending in CRLF.
	 */
	private String sendPostFile(String servlet_path, File fileToCast, boolean allowRetry)
	{
		int requestGeneration = authGeneration;

		HttpURLConnection connection=null;
		DataOutputStream output;

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary goes in the Content-Type header and appears in the body as "--*****" before
		// the part and "--*****--" after it.
		String boundary =  "*****";
	
		
		boolean cookieFound=false;
		
		try
		{
			// connect to the XStudio REST server
			URL url = new URL(baseUrl+servlet_path);	
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "connecting to url \""+url+"\"");
	
	    	try
	    	{
	    		if(secure)
	    			connection = (HttpsURLConnection) url.openConnection();
	    		else if(url.getProtocol().equalsIgnoreCase("http"))
	    			connection = (HttpURLConnection) url.openConnection();
	
	    		connection.setRequestMethod("POST");
	
	    		connection.setConnectTimeout(30000);
	
	    		// This will make sure that the connection does not hang endlessly and connection
	    		// is disconnected if data is taking longer than the timeout
	    		connection.setReadTimeout(300000);
	
	    		connection.setRequestProperty("Cache-Control", "no-cache");
		        connection.setRequestProperty("Cache-Control", "no-store");
				connection.setRequestProperty("Authorization", authHeader);
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("X-Request-ID","xrid-"+Long.toUnsignedString(new Random().nextLong(),36)+Long.toUnsignedString(System.currentTimeMillis(),36));

				
				// Turning caches off and input on prepares the connection to both send the upload
				// and read the reply.
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
				connection.setRequestProperty("Content-Transfer-Encoding","binary");
	
				
				// As in sendPost, the cookie is attached before getOutputStream, because headers
				// can't change once the stream is open.
				cookieFound = attachCookies(connection);
	
				
				connection.setDoOutput(true);
				// For a file "r.xml" the body is: "--*****", then the Content-Disposition line
				// with filename="r.xml", a blank line, the raw bytes, a CRLF, and "--*****--",
				// each line ending in CRLF.
				output = new DataOutputStream(connection.getOutputStream());
		         
		        output.writeBytes(twoHyphens + boundary + lineEnd);
		        output.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileToCast.getName() + "\"" + lineEnd);
		        output.writeBytes(lineEnd);
		         
		        // The whole file is read into memory before writing, so its size is bounded by
		        // available heap.
		        byte[] fileData = Files.readAllBytes(fileToCast.toPath());
				
		        output.write(fileData);
		        output.writeBytes(lineEnd);
		         
		        // The closing delimiter, the boundary followed by two hyphens, ends the multipart
		        // body; closing the stream then completes the request body.
		        output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		        // Closing the output Stream is important
		        output.flush();
		        output.close();
	        }
			catch(IllegalStateException ise)
			{
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "Already connected\n");
			}
			
			
			// make the connection and retrieve the HTML response
			connection.connect();
			               
			// The status is read after the upload stream is closed; the response handling below
			// matches sendPost.
			int responseCode = connection.getResponseCode();

			// in case we couldn't find & set any local cookie --> keep any cookie identified in the message's header
			if(!cookieFound)
				storeCookies(connection);
			
			String msgResponse = connection.getResponseMessage();
			
			if(responseCode!=200 && responseCode!=HttpURLConnection.HTTP_CREATED)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Server response: " + responseCode + " ("+msgResponse+")");
	
			// an error occurred
			if(responseCode != 200 && responseCode != HttpURLConnection.HTTP_CREATED)
			{
				
				// After disconnecting, a first-attempt 401 triggers one re-authentication and one
				// retry with the same file; other errors return null.
				try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); connection.disconnect();}
				catch (Exception e) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }

				// session expired or invalidated server side: re-authenticate and retry once
				if(responseCode == 401 && allowRetry && reauthenticateIfStale(requestGeneration))
					return sendPostFile(servlet_path, fileToCast, false);

				return null;
			}
	
			// read the output from the server
			InputStream is = connection.getInputStream();
			// A 200 or 201 reply body is returned as text.
			final String strTmp = CFileUtils.streamToString(is);
	
	    	connection.disconnect();
	    	
	        return strTmp;
		}
		catch (Throwable e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while communicating with XStudio REST server: " + e);

			try { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Disconnecting..."); connection.disconnect();}
			catch (Exception e1) { CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Couldn't disconnect..."); }
			
			return null;
		}
	}
	
		 
	// attaches the first cookie of the local store to the request; returns true if one was attached
	private boolean attachCookies(HttpURLConnection conn)
	{		
		// Only the first cookie in the store is sent. storeCookies keeps only JSESSIONID cookies,
		// and authenticate empties the store first, so this is normally the current session
		// cookie.
		boolean cookieFound=false;
		
		try
		{
			// trace the local cookie store
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "local cookie store:"+cookieStore);
			// Each null or empty case is traced and leaves cookieFound false, so the caller will
			// try to capture a cookie from the response.
			if(cookieStore != null)
			{
				// trace the local cookie list
				List<HttpCookie> cookieList = cookieStore.getCookies();
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ","local cookies list:"+cookieList);
				if(cookieList != null)
				{
					// trace the count of cookies
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies# in the local store:"+cookieList.size());
					if(cookieList.size() > 0)
					{
						// Only index 0 is used; any further cookies in the store are ignored.
						HttpCookie cookie = cookieList.get(0);
						if(cookie != null)
						{
							String name = cookie.toString();

							
							// attach the cookie to the message
							CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", ">>> set cookie in the message: "+name);
							// The "Cookie" header is set directly because the default
							// CookieHandler was cleared in the constructor.
							conn.setRequestProperty("Cookie", name);
							cookieFound = true;
						}
						else
							CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null cookie in local store!");
						
						
					}
					else
						CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "no cookie available in local store");

				}
				else
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null local cookies list!");
			}
			else
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null local cookie store!");
	 		
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "Exception while parsing cookies: " + e);
		}
        
    	
		return cookieFound;
	}	

	/**
	 * Parses every Set-Cookie header of the response and adds the JSESSIONID cookies to the local
	 * store; callers run it only when no cookie was sent.
	 */
	private void storeCookies(HttpURLConnection conn)
	{
    	// getHeaderFields can be read here because getResponseCode has already received the
    	// response headers.
    	Map<String, List<String>> headers = conn.getHeaderFields();
    	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "header fields: "+headers);
    	
    	// The lookup uses the exact key "Set-Cookie"; a header with different letter case would
    	// not be found.
    	List<String> headersList = headers.get("Set-Cookie");
    	
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies header: "+headersList);
		if(cookieStore != null)
		{
	    	if(headersList != null)
			{
	    		if(headersList.size() > 0)
		    	{
	    			for(String ch:headersList)
					{
	    				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookie header: "+ch);
	    				// A header may hold several cookies, so each non-empty value is parsed
	    				// into a list and every entry is checked.
	    				if(ch!=null && ch.length()>0)
	    				{
			        		// add the cookie to the local cookie store
			        		List<HttpCookie> cookieList = HttpCookie.parse(ch);
			
			    			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies list:"+cookieList);
			    			if(cookieList != null)
			    			{
			    				// trace the count of cookies
			    				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "cookies# in the header:"+cookieList.size());
			    				if(cookieList.size() > 0)
		    					{
		    						for(HttpCookie cookie:cookieList)
		    						{
		    							if(cookie!=null)
		    							{
		    				            	try
		    				            	{
		    				                	// The prefix test runs on the cookie's string form,
		    				                	// so only cookies whose name begins with JSESSIONID
		    				                	// are kept and all others are dropped.
		    				                	if(cookie.toString().startsWith("JSESSIONID"))
		    								    {
		    				                		// memorize the cookie in the local cookie store
		    				                		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "<<< saving cookie in the local store "+cookie.toString());
		    				                		// A null URI adds the cookie without tying it to a
		    				                		// host, so attachCookies later finds it in
		    				                		// getCookies and sends it.
		    				                		cookieStore.add(null, cookie);
		    								    }	
		    				            	}
		    				            	catch(Exception e)
		    				            	{
		    				            		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "couldn't store cookie!");
		    				            	}
		    							}
		    						}
		    					}
			    				else
		    						CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "no cookie available in the message");
			    			}
			    			else
			    				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null cookies list in the message!");
	    				}
	    				else
			    			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null or empty cookie header in the message!");
					}
		    	}
	    		else
	    			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "no cookie header in the message!");
			}
	    	else
	    		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "null cookies header in the message");    	 	
		}
		else
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[sql query eng ]  ", "null local cookie store!");
	}
}
