/*
 * Sends authenticated GET and POST requests under a Jira base URL and returns the response body as
 * a string. It returns null on an exception or an unexpected status. The constructor builds a
 * Basic Authorization header and a private cookie store, and for https base URLs it prepares the
 * socket factory and hostname verifier that each request applies. Each request opens a new
 * connection and sends the first stored cookie. When no cookie was sent, it captures JSESSIONID
 * cookies from the response into the store for later calls. url, responseCode and responseMessage
 * are overwritten by every call.
 */
package acme;

import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.network.CYesHostnameVerifier;
import com.zenrano.xcommon.utils.network.CYesTrustManager;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.ws.commons.util.Base64;

public class JiraRestClient implements ReportExportable{
	
	/**
	 * Shared by all instances, set once in the static block, and used only when a server is set to
	 * accept any certificate.
	 */
	static HostnameVerifier hostnameVerifier = null; 
	static TrustManager trustManager = null;
	/**
	 * Static, so every instance built in accept-any mode replaces it; each instance also keeps its
	 * own reference in connSocketFactory.
	 */
	static SSLSocketFactory socketFactory = null;
	    
    static {
    	hostnameVerifier = new CYesHostnameVerifier();
	    trustManager = new CYesTrustManager();
    }

	/**
	 * The manager is not installed as the JVM default here; only its store is used, and
	 * applyCookies fills and reads it.
	 */
	private CookieManager cookieManager = null;
	private CookieStore cookieStore = null;
	
	/**
	 * These stay null unless the constructor sets them, in which case applySsl leaves the
	 * connection's own defaults.
	 */
	private SSLSocketFactory connSocketFactory = null;
	private HostnameVerifier connHostnameVerifier = null;
	
	private final String baseUrl;
	private final String username;
	private final String password;
	private final String authHeader;
	private URL url;
	/**
	 * Chooses per request whether an HttpsURLConnection is opened; it is public, so callers can
	 * change it after construction.
	 */
	public boolean useHttps = false;
	
	/**
	 * These hold the status of the most recent get or post.
	 */
	private int responseCode;
	private String responseMessage;
	
	public JiraRestClient(int serverId, String baseUrl, String username, String password) {
		this(false, serverId, baseUrl, username, password);
	}

	// requirementConnector: serverId indexes the requirement connectors' settings, not the bug-tracking ones
	public JiraRestClient(boolean requirementConnector, int serverId, String baseUrl, String username, String password) {
		
		this.baseUrl = baseUrl;
		this.username = username;
		this.password = password;
		String auth = username + ":" + password;
		// Example: user a and password b give "Basic YTpi". Carriage returns and line feeds are
		// removed so the value stays a single header line.
		authHeader = ("Basic " + new String(Base64.encode(auth.getBytes())))
				.replaceAll("\n", "").replaceAll("\r", "");
        CTraceUtils.trace(
				(short) 4, 
				AppContext.logLevel, 
				true, 
				"[sql query eng ]  ",
                "encodedAuth = <hidden>"
		);
		
		 cookieManager = new CookieManager();
         cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
         cookieStore = cookieManager.getCookieStore();
        
         // This clears the default cookie handler for every HttpURLConnection in the process, so
         // cookies move only through this client's own store.
         CookieHandler.setDefault(null);
         
		 // With a malformed base URL the constructor stops here: useHttps stays false and no SSL
		 // setup runs.
		 try{
			 url = new URL(baseUrl);
		 } catch(Throwable t){
			 t.printStackTrace();
			 return;
         }
        
        //check if the service url is https 
        if(url.getProtocol().equalsIgnoreCase("https")){

   		 	CTraceUtils.trace(
				 (short) 3, 
				 AppContext.logLevel, 
				 true, 
				 "[sql query eng ]  ",
				 "the Jira server is an https/SSL server"
		 	);
        	//in case of https, test if the option "accept any certificate is set" in the properties
        	useHttps = true;
	   		 // The setting is looked up by serverId, in the requirement properties or the
	   		 // bug-tracking properties depending on requirementConnector.
	   		 if(requirementConnector ? AppContext.requirementPropsAlt.isAcceptAnyCertificate(serverId) : AppContext.bugTrackingPropsAlt.isAcceptAnyCertificate(serverId)) {
	   			 CTraceUtils.trace(
						(short) 2,
						AppContext.logLevel, 
						true, 
						"[sql query eng ]  ",
						"==> accepting ANY certificate"
				);
	   			 //yes, create a context that accepts anything
    	         TrustManager[] trustAllCerts = new TrustManager[] { trustManager };
    	         try {
    	             SSLContext sc = SSLContext.getInstance("TLS");
    	             // Passing null key managers and a null random source makes SSLContext use its
    	             // defaults, so only the trust side is replaced.
    	             sc.init(null, trustAllCerts, null);        
    	             socketFactory = sc.getSocketFactory();
    	             // The instance keeps its own references, so a later instance overwriting the
    	             // static field does not change this client's connections.
    	             connSocketFactory = socketFactory;
    	             connHostnameVerifier = hostnameVerifier;
    	         } catch (Exception e) {
    	         }
	   		 }
	   		 else{
	   			 //no, then use the one provided by the configuration
	   			 CTraceUtils.trace(
						(short) 3,
						AppContext.logLevel, 
						true, 
						"[sql query eng ]  ",
						" ==> accepting only certificate matching a certificate from the local/private keystore"
				);
	   			// This changes the process-wide default for all later HttpsURLConnections, not
	   			// only this client's; connSocketFactory keeps the same factory for applySsl.
	   			HttpsURLConnection.setDefaultSSLSocketFactory(AppContext.sslFactory);
	   			connSocketFactory = AppContext.sslFactory;
	   		}
        }
        else{
   		 CTraceUtils.trace(
				 (short) 3, 
				 AppContext.logLevel, 
				 true, 
				 "[sql query eng ]  ",
				 "the Jira server is an http server"
		 	);
        	useHttps = false;
        }
        
        CTraceUtils.trace(
				(short) 3, 
				AppContext.logLevel, 
				true, 
				"[sql query eng ]  ",
				"base url = " + baseUrl
		);
        CTraceUtils.trace(
				(short) 3,
				AppContext.logLevel,
				true,
				"[sql query eng ]  ",
				"username = " + username
		);
	}
	
	public String getBaseUrl(){
		return baseUrl;
	}
	
	/**
	 * Joins baseUrl and path with one slash and sends a GET. It returns the body only for status
	 * 200; any other status, or any exception, gives null once the connection is closed.
	 */
	public String get(String path){
		HttpURLConnection conn = null;
        try {
			url = new URL(baseUrl + "/" + path);

            CTraceUtils.trace(
					(short) 3,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"connecting to url \"" + url + "\""
			);
            try{
            	// The connection type follows useHttps, which was fixed from the base URL at
            	// construction, not from this path.
            	if(useHttps){
                    conn = (HttpsURLConnection) url.openConnection();
                    applySsl((HttpsURLConnection) conn);
                }
                else{
                	if(url.getProtocol().equalsIgnoreCase("http"))
                		conn = (HttpURLConnection) url.openConnection();
                }
            	conn.setRequestMethod("GET");
            	// Allows 30 s to connect and 5 min for each read; a timeout raises an exception
            	// that the outer catch turns into null.
            	conn.setConnectTimeout(30000);
            	conn.setReadTimeout(300000);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Cache-Control", "no-store");
                conn.setRequestProperty("Authorization", authHeader);
                conn.setRequestProperty("Connection", "keep-alive");
            }
            catch(IllegalStateException ise){
     			 CTraceUtils.trace(
    					 (short) 3, 
    					 AppContext.logLevel, 
    					 true, 
    					 "[sql query eng ]  ",
    					 "Already connected\n"
    			 );
            }
			// Must run before connect while request headers can still be set; applyCookies may
			// itself start the request while capturing a cookie.
			applyCookies(conn);
            conn.connect();
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            if(responseCode != HttpURLConnection.HTTP_OK){
				CTraceUtils.trace(
					(short) 1,
					AppContext.logLevel,
					true,
						"[sql query eng ]  ",
					"Server response: " + responseCode + " (" + responseMessage + ")"
				);
			}
            else
            	CTraceUtils.trace(
						(short) 3,
						AppContext.logLevel,
						true,
						"[sql query eng ]  ",
						"Server response: " + responseCode + " (" + responseMessage + ")"
				);
			if(responseCode != HttpURLConnection.HTTP_OK){
				try{
					CTraceUtils.trace(
							(short) 1,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Disconnecting..."
					);
					conn.disconnect();
		            return null;
				}
				catch(Exception ex){
					CTraceUtils.trace(
							(short) 1,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Couldn't disconnect..."
					);
					return null;
				}
			}
            // Reads the whole body; a stream or read error goes to the catch below and gives null.
            String res = CFileUtils.streamToString(conn.getInputStream());
			conn.disconnect();
            return res;
		} catch (Throwable e) {
			 CTraceUtils.trace(
					 (short) 1, 
					 AppContext.logLevel, 
					 true, 
					 "[sql query eng ]  ",
					 "Exception while communicating with Jira server: " + e
			 );
		}
        // Reached only after an exception. If it happened before a connection was opened, conn is
        // null and the catch below absorbs the resulting error.
        try{
			CTraceUtils.trace(
					(short) 1,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"Disconnecting..."
			);
			conn.disconnect();
		}
		catch(Exception ex){
			CTraceUtils.trace(
					(short) 1,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"Couldn't disconnect..."
			);
		}
        return null;
	}
	
	/**
	 * Sends data as a UTF-8 JSON body to baseUrl/path and returns the response body for status 200
	 * or 201, otherwise null.
	 */
	public String post(String path, String data){
		HttpURLConnection conn = null;
        try {
			url = new URL(baseUrl + "/" + path);
            CTraceUtils.trace(
					(short) 3,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"connecting to url \"" + url + "\""
			);
			try{
            	if(useHttps){
            		conn = (HttpsURLConnection) url.openConnection();
            		applySsl((HttpsURLConnection) conn);
            	} else {
            		if(url.getProtocol().equalsIgnoreCase("http"))
						conn = (HttpURLConnection) url.openConnection();
            	}
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(300000);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Cache-Control", "no-store");
				conn.setRequestProperty("Authorization", authHeader);
				conn.setRequestProperty("Connection", "keep-alive");

				conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				// The first stored cookie is set here, before the body is written, because request
				// headers can no longer change once getOutputStream has opened the connection.
				if(cookieStore != null && !cookieStore.getCookies().isEmpty() && cookieStore.getCookies().get(0) != null)
					conn.setRequestProperty("Cookie", cookieStore.getCookies().get(0).toString());
				conn.setDoOutput(true);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

				writer.write(data);

				writer.flush();
				// Closing the writer also closes the request body stream, which completes what is
				// sent before the response is read.
				writer.close();
            }
            catch(IllegalStateException ise){
      			 CTraceUtils.trace(
     					 (short) 3, 
     					 AppContext.logLevel, 
     					 true, 
     					 "[sql query eng ]  ",
     					 "Already connected\n"
     			 );
            }
			// The Cookie header is already set above; here the call matters for capturing a
			// JSESSIONID from the response when none was stored.
			applyCookies(conn);
            conn.connect();
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
			// 201 Created also counts as success for POST.
			if(responseCode != HttpURLConnection.HTTP_OK && responseCode!=HttpURLConnection.HTTP_CREATED){
				CTraceUtils.trace(
					(short) 1,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"Server response: " + responseCode + " (" + responseMessage + ")"
				);
			}
            else
            	CTraceUtils.trace(
						(short) 3,
						AppContext.logLevel,
						true,
						"[sql query eng ]  ",
						"Server response: " + responseCode + " (" + responseMessage + ")"
				);
			if(responseCode != HttpURLConnection.HTTP_OK && responseCode!=HttpURLConnection.HTTP_CREATED){
				try{
					CTraceUtils.trace(
							(short) 1,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Disconnecting..."
					);
					conn.disconnect();
		            return null;
				}
				catch(Exception ex){
					CTraceUtils.trace(
							(short) 1,
							AppContext.logLevel,
							true,
							"[sql query eng ]  ",
							"Couldn't disconnect..."
					);
					return null;
				}
			}
            String res = CFileUtils.streamToString(conn.getInputStream());
			conn.disconnect();
            return res;
		} catch (Throwable e) {
			 CTraceUtils.trace(
					 (short) 1, 
					 AppContext.logLevel, 
					 true, 
					 "[sql query eng ]  ",
					 "Exception while communicating with Jira server: " + e
			 );
		}
        try{
			CTraceUtils.trace(
					(short) 1,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"Disconnecting..."
			);
			conn.disconnect();
		}
		catch(Exception ex){
			CTraceUtils.trace(
					(short) 1,
					AppContext.logLevel,
					true,
					"[sql query eng ]  ",
					"Couldn't disconnect..."
			);
		}
        return null;
	}
	
	/**
	 * Applies only what the constructor prepared. A null factory or verifier leaves the
	 * connection's defaults, and for the factory that is whatever setDefaultSSLSocketFactory last
	 * installed.
	 */
	private void applySsl(HttpsURLConnection httpsConn){
		if(connSocketFactory != null){
			httpsConn.setSSLSocketFactory(connSocketFactory);
		}
		if(connHostnameVerifier != null){
			httpsConn.setHostnameVerifier(connHostnameVerifier);
		}
	}
	
	/**
	 * Sends the first cookie in the store as the Cookie header when there is one. Otherwise it
	 * reads the response's Set-Cookie values and stores each cookie whose text starts with
	 * JSESSIONID. Example: a response carrying "JSESSIONID=abc; Path=/" stores JSESSIONID=abc, and
	 * the next request on this client sends that as its Cookie header.
	 */
	private void applyCookies(HttpURLConnection conn){
		boolean jsessionidFound = false;
		//try first to insert a cookie in the header message
	   	List<HttpCookie> localCookieList = null;
	   	HttpCookie localCookie = null;
		try{
			CTraceUtils.trace(
					(short) 4,
	  				 AppContext.logLevel, 
	  				 true, 
	  				 "[sql query eng ]  ",
	  				 "local cookie store:" + cookieStore
	  		);
		   	if(cookieStore != null){
			   	localCookieList = cookieStore.getCookies();
	  				CTraceUtils.trace(
							(short) 4,
			  				 AppContext.logLevel, 
			  				 true, 
			  				 "[sql query eng ]  ",
			  				 "local cookies list:" + localCookieList
			  		);
			   	if(localCookieList != null){
	    				CTraceUtils.trace(
								(short) 4,
				  				 AppContext.logLevel, 
				  				 true, 
				  				 "[sql query eng ]  ",
				  				 "cookies# in the local store:" + localCookieList.size()
				  	   );
					if(localCookieList.size() > 0){
				  		// Only the first cookie is sent, even when the store holds several.
				  		localCookie = localCookieList.get(0);
				  		if(localCookie != null){
				  			String strCookie = localCookie.toString();
		    				CTraceUtils.trace(
									(short) 4,
									AppContext.logLevel, 
									true, 
									"[sql query eng ]  ",
									">>> set cookie in the message: " + strCookie
						    );
						    conn.setRequestProperty("Cookie", strCookie);
				    			// Set only when the header was written; it skips the response scan
				    			// below.
				    			jsessionidFound = true;
				  		}
				  		else{
	    					CTraceUtils.trace(
									(short) 1,
			  				 		AppContext.logLevel, 
			  				 		true, 
			  				 		"[sql query eng ]  ",
			  				 		"null cookie in local store!"
			  				);
				  		}
					}
					else{
		    				CTraceUtils.trace(
									(short) 4,
			  				 		AppContext.logLevel, 
			  				 		true, 
			  				 		"[sql query eng ]  ",
			  				 		"no cookie available in local store"
			  				);
					}
				}
			   	else{
    					CTraceUtils.trace(
								(short) 1,
		  				 		AppContext.logLevel, 
		  				 		true, 
		  				 		"[sql query eng ]  ",
		  				 		"null local cookies list!"
		  				);
			   	}
		   	}
		   	else{
		   		CTraceUtils.trace(
							(short) 1,
		 				 	AppContext.logLevel,
		 				 	true,
		 				 	"[sql query eng ]  ",
		 				 	"null local cookie store!"
		 		);
		   	}
		}
		catch(Exception ex){
			CTraceUtils.trace(
					(short) 1,
	  				AppContext.logLevel, 
	  				true, 
	  				"[sql query eng ]  ",
	  				"Exception while parsing cookies: " + ex
	  		);
		}
		if(!jsessionidFound){
			// getHeaderFields connects and sends the request if that has not already happened, so
			// the Set-Cookie values come from this same request, and the caller's later connect()
			// is then ignored.
			Map<String, List<String>> headerFields = conn.getHeaderFields();
			CTraceUtils.trace(
					(short) 4,
					AppContext.logLevel, 
					true, 
					"[sql query eng ]  ",
					"header fields: " + headerFields
			);
			List<String> cookiesHeader = headerFields.get("Set-Cookie");
			CTraceUtils.trace(
					(short) 4,
					AppContext.logLevel, 
					true, 
					"[sql query eng ]  ",
					"cookies header: " + cookiesHeader
			);
		    if(cookieStore != null){
		        if(cookiesHeader != null){
			        int cookiesHeaderCount = cookiesHeader.size();
			        if(cookiesHeaderCount > 0){
				        for (String cookieVal : cookiesHeader){
		        				CTraceUtils.trace(
										(short) 4,
				  					AppContext.logLevel, 
				  					true, 
				  					"[sql query eng ]  ",
				  					"cookie header: " + cookieVal
				  			);
				        		if(cookieVal != null && cookieVal.length() > 0){
		           		 			// One header value can hold several cookies, which
		           		 			// HttpCookie.parse splits. A malformed value makes it throw
		           		 			// IllegalArgumentException, which this method does not catch.
		           		 			List<HttpCookie> cookiesList = HttpCookie.parse(cookieVal);
				        		 	CTraceUtils.trace(
											(short) 4,
					  					AppContext.logLevel, 
					  					true, 
					  					"[sql query eng ]  ",
					  					"cookies list:" + cookiesList
					  		);
				        		 	if(cookiesList != null){
				        		 		CTraceUtils.trace(
												(short) 4,
						  					AppContext.logLevel, 
						  					true, 
						  					"[sql query eng ]  ",
						  					"cookies# in the header:" + cookiesList.size()
						  		);
				        		 		int cookiesListCount = cookiesList.size();
						        		if(cookiesListCount > 0){
						        			for(HttpCookie cookie: cookiesList){
						        				if(cookie != null) {
													try {
														// Only cookies starting with JSESSIONID are kept;
														// other cookies from the same response are dropped.
														if (cookie.toString().startsWith("JSESSIONID")) {
															CTraceUtils.trace(
																	(short) 4,
																	AppContext.logLevel,
																	true,
																	"[sql query eng ]  ",
																	"<<< saving cookie in the local store " + cookie.toString()
															);
															// A null URI stores the cookie without binding it to
															// a host, so getCookies() returns it for every later
															// request.
															cookieStore.add(null, cookie);
														}
													} catch (Exception ex) {
														CTraceUtils.trace(
																(short) 3,
																AppContext.logLevel,
																true,
																"[sql query eng ]  ",
																"couldn't store cookie!"
														);
													}
												}
						        			}
						        		}
						        		else{
						        				CTraceUtils.trace(
										(short) 4,
											AppContext.logLevel,
											true,
											"[sql query eng ]  ",
											"no cookie available in the message"
								);
								}
					        		}
					        		else{
					        			CTraceUtils.trace(
											(short) 1,
					  						AppContext.logLevel,
					  						true,
					  						"[sql query eng ]  ",
					  						"null cookies list in the message!"
					  			);				        		 			
					        		}
				        		}
				        		else{
				        			CTraceUtils.trace(
										(short) 1,
				  						AppContext.logLevel,
				  						true,
				  						"[sql query eng ]  ",
				  						"null or empty cookie header in the message!"
				  			);
				        		}
				        }
			        }
			        else{
		        			CTraceUtils.trace(
									(short) 1,
			  						AppContext.logLevel,
			  						true,
			  						"[sql query eng ]  ",
			  						"no cookie header in the message!"
			  			);
			        }
		        }
		        else{
						CTraceUtils.trace(
							(short) 4,
			  				AppContext.logLevel,
			  				true,
			  				"[sql query eng ]  ",
			  				"null cookies header in the message"
			  		);
		        }
		    }
		    else{
		    		CTraceUtils.trace(
							(short) 1,
		  					AppContext.logLevel,
		  					true,
		  					"[sql query eng ]  ",
		  					"null local cookie store!"
		  	);
		    }
        }
    }
}
