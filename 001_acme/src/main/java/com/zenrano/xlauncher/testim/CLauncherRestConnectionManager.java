/*
 * Sends authenticated HTTP requests to one REST server and returns the response body as text or as
 * a temporary file. The constructor fixes the base URL and API key and decides once, from the base
 * URL's scheme, whether to open HTTPS connections. Each request method appends a path to that
 * base, sets the same timeouts and headers, connects, and disconnects when it is done, so no
 * connection is kept between calls. The request methods do not throw: a rejected status, an
 * exception or an unsupported scheme all lead to a logged message and a null return.
 */
package com.zenrano.xlauncher.testim;

import com.zenrano.xcommon.utils.CFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CLauncherRestConnectionManager
{
    private final String   baseUrl;
    private final String   apiKey;

    /**
     * True only when the base URL parses and its scheme is https, matched without regard to case;
     * a base URL that fails to parse leaves it false.
     */
    private final boolean  httpsEnabled;


   // Constructor
    public CLauncherRestConnectionManager(String baseUrl, String apiKey)
    {
        this.baseUrl    = baseUrl;
        this.apiKey     = apiKey;

        // detect whether the server uses https

        URL url = null;

        // Catching Throwable keeps the constructor from throwing; httpsEnabled, being final, must
        // be assigned on this early-return path as well.
        try
        {
            url = new URL(baseUrl);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            httpsEnabled = false;
            return;
        }

        if (url.getProtocol().equalsIgnoreCase("https"))
        {
            System.out.println("the Mr Suricate server is an https/SSL server");
            httpsEnabled = true;
        }
        else
        {
            System.out.println("the XStudio server is an http server");
            httpsEnabled = false;
        }
    }


    // generic methods

    public String getData(String path)
    {
        HttpURLConnection urlConn = null;

        try
        {
            // The path is appended as is, so a trailing slash on the base URL would produce a
            // double slash in the joined URL.
            URL url = new URL(baseUrl+path);
            System.out.println("connecting to url \""+url+"\"");

            try
            {
                // When HTTPS is not enabled and the URL is not http either, urlConn stays null;
                // the next call then throws, and the outer catch returns null.
                if (httpsEnabled)
                    urlConn = (HttpsURLConnection) url.openConnection();
                else if (url.getProtocol().equalsIgnoreCase("http"))
                    urlConn = (HttpURLConnection) url.openConnection();

                // The method and headers must be set before connecting, since afterwards they
                // throw IllegalStateException; the inner catch only logs that exception, and
                // connect is still attempted.
                urlConn.setRequestMethod("GET");
                // Allows up to 30 seconds to connect and 300 seconds for each read.
                urlConn.setConnectTimeout(30*1000);
                urlConn.setReadTimeout(300*1000);
                // setRequestProperty replaces any earlier value of the same header, so
                // Cache-Control is sent as no-store only.
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                urlConn.setRequestProperty("Cache-Control", "no-store");

                urlConn.setRequestProperty("Content-Type", "application/json");
                // The API key is sent as a bearer token with every request.
                urlConn.setRequestProperty("Authorization", "Bearer "+apiKey);
                urlConn.setRequestProperty("Connection", "keep-alive");
            }
            catch (IllegalStateException e)
            {
                System.out.println("Already connected\n");
            }

            urlConn.connect();

            int responseCode = urlConn.getResponseCode();
            String message = urlConn.getResponseMessage();

            // Only 200 counts as success for GET; any other code, including other 2xx codes,
            // returns null once the error body has been logged.
            if (responseCode != 200)
            {
                System.err.println("Server response: "+responseCode+" ("+message+")");
            }

            if (responseCode != 200)
            {
                // some error occured...
                String error = CFileUtils.streamToString(urlConn.getErrorStream());
                System.err.println("ERROR="+error);

                try
                {
                    System.err.println("Disconnecting...");
                    urlConn.disconnect();
                }
                catch (Exception ex)
                {
                    System.err.println("Couldn't disconnect...");
                }

                System.err.println("returning null...");
                return null;
            }
            else
            {
                // success
                String output = CFileUtils.streamToString(urlConn.getInputStream());
                urlConn.disconnect();
                return output;
            }
        }
        catch (Throwable ex)
        {
            // This catch also handles the failure from an unsupported scheme, so disconnect sits
            // in its own try because urlConn may still be null here.
            System.err.println("Exception while communicating with Testim REST server: "+ex);

            try
            {
                System.err.println("Disconnecting...");
                urlConn.disconnect();
            }
            catch (Exception ee)
            {
                System.err.println("Couldn't disconnect...");
            }

            return null;
        }
    }


    /**
     * Sends a POST with no body and, on 200, streams the response into a temporary file created
     * from the name screenshot.png; any other outcome returns null.
     */
    public File downloadData(String path)
    {
        HttpURLConnection urlConn = null;

        try
        {
            URL url = new URL(baseUrl+path);
            System.out.println("connecting to url \""+url+"\"");

            try
            {
                if (httpsEnabled)
                    urlConn = (HttpsURLConnection) url.openConnection();
                else if (url.getProtocol().equalsIgnoreCase("http"))
                    urlConn = (HttpURLConnection) url.openConnection();

                urlConn.setRequestMethod("POST");
                urlConn.setConnectTimeout(30*1000);
                urlConn.setReadTimeout(300*1000);
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                urlConn.setRequestProperty("Cache-Control", "no-store");

                urlConn.setRequestProperty("Content-Type", "application/json");
                urlConn.setRequestProperty("Authorization", "Bearer "+apiKey);
                urlConn.setRequestProperty("Connection", "keep-alive");
            }
            catch (IllegalStateException e)
            {
                System.out.println("Already connected\n");
            }

            urlConn.connect();

            int responseCode = urlConn.getResponseCode();
            String message = urlConn.getResponseMessage();

            if (responseCode != 200)
            {
                System.err.println("Server response: "+responseCode+" ("+message+")");
            }

            if (responseCode != 200)
            {
                // some error occurred...
                String error = CFileUtils.streamToString(urlConn.getErrorStream());
                System.err.println("ERROR="+error);

                try
                {
                    System.err.println("Disconnecting...");
                    urlConn.disconnect();
                }
                catch (Exception ex)
                {
                    System.err.println("Couldn't disconnect...");
                }

                return null;
            }
            else
            {
                // success
                File tmpFile = CFileUtils.createTmpFile("screenshot.png");
                CFileUtils.streamToFile(urlConn.getInputStream(), tmpFile);
                urlConn.disconnect();
                return tmpFile;
            }
        }
        catch (Throwable ex)
        {
            System.err.println("Exception while communicating with XStudio REST server: "+ex);

            try
            {
                System.err.println("Disconnecting...");
                urlConn.disconnect();
            }
            catch (Exception ee)
            {
                System.err.println("Couldn't disconnect...");
            }

            return null;
        }
    }


    public String postData(String path, String string)
    {
        HttpURLConnection urlConn = null;

        try
        {
            URL url = new URL(baseUrl+path);
            System.out.println("connecting to url \""+url+"\"");

            try
            {
                if (httpsEnabled)
                    urlConn = (HttpsURLConnection) url.openConnection();
                else if (url.getProtocol().equalsIgnoreCase("http"))
                    urlConn = (HttpURLConnection) url.openConnection();

                urlConn.setRequestMethod("POST");
                urlConn.setConnectTimeout(30*1000);
                urlConn.setReadTimeout(300*1000);
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                urlConn.setRequestProperty("Cache-Control", "no-store");

                urlConn.setRequestProperty("Content-Type", "application/json");
                urlConn.setRequestProperty("Authorization", "Bearer "+apiKey);
                urlConn.setRequestProperty("Connection", "keep-alive");

                // Output must be enabled before getOutputStream is called; getting the stream
                // opens the connection, so the later connect call is ignored.
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);

                // The body is encoded as UTF-8, and the writer is closed before the response code
                // is read.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream(), "UTF-8"));
                writer.write(string);
                writer.flush();
                writer.close();
            }
            catch (IllegalStateException e)
            {
                System.out.println("Already connected\n");
            }

            urlConn.connect();

            int responseCode = urlConn.getResponseCode();
            String message = urlConn.getResponseMessage();

            // POST accepts either 200 or 201; unlike GET, the error body is not read before null
            // is returned.
            if (responseCode != 200 && responseCode != 201)
            {
                System.err.println("Server response: "+responseCode+" ("+message+")");
            }

            if (responseCode != 200 && responseCode != 201)
            {
                // some error occured...
                try
                {
                    System.err.println("Disconnecting...");
                    urlConn.disconnect();
                }
                catch (Exception ex)
                {
                    System.err.println("Couldn't disconnect...");
                }

                System.err.println("returning null...");
                return null;
            }
            else
            {
                // success
                String output = CFileUtils.streamToString(urlConn.getInputStream());
                urlConn.disconnect();
                return output;
            }
        }
        catch (Throwable ex)
        {
            System.err.println("Exception while communicating with XStudio REST server: "+ex);

            try
            {
                System.err.println("Disconnecting...");
                urlConn.disconnect();
            }
            catch (Exception ee)
            {
                System.err.println("Couldn't disconnect...");
            }

            return null;
        }
    }
    
    /**
     * Returns the base URL exactly as passed to the constructor, whether or not it parsed.
     */
    public String getBaseUrl()
    {
    	return baseUrl;
    }
}
