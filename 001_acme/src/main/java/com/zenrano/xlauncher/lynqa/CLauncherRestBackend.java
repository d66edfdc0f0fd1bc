/*
 * Maps test-run operations onto REST paths under /testRuns and passes them to
 * CLauncherRestConnectionManager, logging each call to the console. The public methods only build
 * a path suffix. performGetQuery and performPostQuery prefix "/" and the operation, then call
 * getData or postData. A null reply or any exception becomes null, so callers get the raw body,
 * the no-more-credits JSON, or null.
 */
package com.zenrano.xlauncher.lynqa;

import com.zenrano.xcommon.IConstantsResults;

public class CLauncherRestBackend implements IConstantsResults {
	public CLauncherRestConnectionManager connectionManager;

	public CLauncherRestBackend(CLauncherRestConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public String getStatus(String runId) {
		// For runId "42" the path becomes /testRuns/42/status; runId is concatenated as given,
		// with no encoding.
		return performGetQuery("testRuns", "/"+runId+"/status");
	}

	public String getFullStatus(String runId) {
		return performGetQuery("testRuns", "/"+runId+"/fullStatus");
	}

	public String getScreenshot(String runId, String screenshotId) {
		return performGetQuery("testRuns", "/"+runId+"/screenshots/"+screenshotId);
	}

	public String run(String runRequest) {
		// The empty parameters string keeps the POST path at exactly /testRuns.
		return performPostQuery("testRuns", "", runRequest);
	}
	
	private String performGetQuery(String operation, String parameters) {
		System.out.println(">>>>>> [REST/GET ] "+operation+parameters+"()");
		try {
			String response = connectionManager.getData("/"+operation+parameters);
			if (response!=null) {
			System.out.println(">>>>>> [REST/GET ] "+operation+parameters+"() success ");
				return response;
			} else {
				System.err.println(">>>>>> [REST/GET ] "+operation+parameters+"() Failure!");
				return null;
			}
		} catch (Exception e) {
			System.err.println(">>>>>> [REST/GET ] "+operation+parameters+"() Exception: "+e);
			return null;
		}
	}

	private String performPostQuery(String operation, String parameters, String json_data) {
		System.out.println(">>>>>> [REST/POST] "+operation+"()");
		try {
			String response = connectionManager.postData("/"+operation+parameters, json_data);
			if (response!=null) {
				// This literal must match the string postData returns for HTTP 403; it is passed
				// back like a success and only logged differently.
				if (response.equals("{\"error\":\"no more credits\"}")) {
					System.err.println(">>>>>> [REST/POST] "+operation+parameters+"() No more credits!");
					return response;
				}
				System.out.println(">>>>>> [REST/POST] "+operation+parameters+"() success: "+response);
				return response;
			}
			else {
				System.err.println(">>>>>> [REST/POST] "+operation+parameters+"() Failure!");
				return null;
			}
		} catch (Exception e) {
			System.err.println(">>>>>> [REST/POST] "+operation+parameters+"() Exception: "+e);
			return null;
		}		
	}
}
