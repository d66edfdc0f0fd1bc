/*
 * Maps three remote operations onto REST paths and hands the HTTP work to the connection manager:
 * finding tests by name, starting a test run and reading an execution's status. Every failure is
 * logged to standard error and becomes a null return, whether it is an encoding error, an
 * exception or a null reply from the manager, so callers only check for null.
 */
package com.zenrano.xlauncher.testim;

import com.zenrano.xcommon.IConstantsResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CLauncherRestBackend implements IConstantsResults
{
    /**
     * Set once by the constructor; every query goes through it.
     */
    public CLauncherRestConnectionManager connectionManager;

    // Constructor
    public CLauncherRestBackend(CLauncherRestConnectionManager connMgr)
    {
        connectionManager = connMgr;
    }

    // ---------------------------------------------------------------------------------------
    // REST queries
    // ---------------------------------------------------------------------------------------

    public String getTestId(String testName)
    {
    	// testName is URL encoded before it goes into the query string.
    	String encodedName;
    	// For example, the name Login test becomes Login+test, since URLEncoder turns spaces into
    	// plus signs and escapes reserved characters.
    	try
    	{
    		encodedName = URLEncoder.encode(testName, "UTF-8");
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		System.err.println(">>>>>> [REST/GET ] tests/search() Exception: "+e);
    		return null;
    	}
    	return performGetQuery("tests/search", "?name="+encodedName);
    }

    public String getExecutionStatus(String executionId)
    {
    	// The execution id is inserted without encoding.
    	return performGetQuery("runs/executions/"+executionId, "");
    }

    public String runs(String testId, String json)
    {
    	// The launcher's JSON is sent as the body, and there are no query arguments.
    	return performPostQuery("tests/run/"+testId, "", json);
    }


    // ---------------------------------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------------------------------

    private String performGetQuery(String restQueryId, String arguments)
    {
        String url = restQueryId;
        
        System.out.println(">>>>>> [REST/GET ] "+restQueryId+"()");

        try
        {
            String jsonContent = null;

            // For example, tests/search with ?name=a gives /tests/search?name=a, which the manager
            // appends to its base URL.
            String path = "/"+url+arguments;
            jsonContent = connectionManager.getData(path);

            if (jsonContent == null)
            {
                System.err.println(">>>>>> [REST/GET ] "+restQueryId+"() Failure!");
                return null;
            }
            
            System.out.println(">>>>>> [REST/GET ] "+restQueryId+"() success: "+jsonContent);
            return jsonContent;
        }
        catch (Exception e)
        {
            System.err.println(">>>>>> [REST/GET ] "+restQueryId+"() Exception: "+e);
            return null;
        }
    }


    private String performPostQuery(String restQueryId, String arguments, String body)
      {
        String url = restQueryId;
          
          System.out.println(">>>>>> [REST/POST] "+restQueryId+"()");

          try
          {
              String jsonContent = null;

              String path = "/"+url+arguments;
              jsonContent = connectionManager.postData(path, body);

              if (jsonContent == null)
              {
                  System.err.println(">>>>>> [REST/POST] "+restQueryId+"() Failure!");
                  return null;
              }

              System.out.println(">>>>>> [REST/POST] "+restQueryId+"() success: "+jsonContent);
              return jsonContent;
          }
          catch (Exception e)
          {
              System.err.println(">>>>>> [REST/POST] "+restQueryId+"() Exception: "+e);
              return null;
          }
      }
}
