/*
 * Exposes the campaign and campaign-session API as MCP tools in two halves that must stay in step.
 * registerTools appends a JSON definition for each tool, and dispatchTool maps the same tool names
 * to private handlers. Each handler reads its arguments through McpToolHelper and returns an error
 * result when a required id is missing or empty. Otherwise it wraps the text returned by
 * CampaignSessionApi with McpToolHelper.toResult. The class keeps no state: the HTTP session goes
 * through to the API calls, and only campaign creation also uses the servlet request and the
 * session's localization object.
 */
package com.zenrano.xmcpserver;

import com.zenrano.xapiserver.CampaignSessionApi;
import com.zenrano.xcommon.CLocalization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registry of MCP tools wrapping the campaigns/campaign-sessions API
 * (campaigns tree/details/results/sessions/tests, session
 * details/bugs/SUT/results, and campaign creation). Every tool collects
 * string arguments from the MCP tool-call's {@code arguments} JSON object and
 * delegates to the corresponding {@link CampaignSessionApi} method, wrapping
 * its returned text via {@link McpToolHelper}.
 */
public class CampaignToolRegistry
	{
	/** Appends the campaign/session tool definitions to the given tools array. */
	public static void registerTools(JSONArray tools)
		{
		//=======================================================================
		//campaigns tree, campaign details, and the three campaign-level results views
		//=======================================================================
			{
			// Each brace block builds its own properties object. The braces limit a local name to
			// its block, so later blocks can reuse names such as detailsProps and campaignIdProps.
			final JSONObject treeProps=new JSONObject();
			treeProps.put("treeFilter",McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned campaigns tree."));
			// Passes null where the other definitions list required names, since treeFilter is
			// optional and the handler accepts its absence.
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaigns_tree","Get the tree of campaigns, scoped by the caller's own visibility rights.",treeProps,null));
			}
			{
			final JSONObject detailsProps=new JSONObject();
			// campaignId is declared as a string property even though it holds a number. The
			// handlers read it with getString and forward it as text.
			detailsProps.put("campaignId",McpToolHelper.stringProperty("Numeric campaign ID."));
			// Declared boolean here. The handler reads it with a false default and forwards it to
			// the API as the text "true" or "false".
			detailsProps.put("frozen",McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaign_details","Fetch a campaign's full details by numeric campaign ID.",detailsProps,new String[]{"campaignId"}));
			}
			{
			// One properties object serves three definitions, because each of them takes only
			// campaignId.
			final JSONObject campaignIdProps=new JSONObject();
			campaignIdProps.put("campaignId",McpToolHelper.stringProperty("Numeric campaign ID."));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaign_results_tests","Get the test-level results grid for a campaign.",campaignIdProps,new String[]{"campaignId"}));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaign_results_testcases","Get the testcase-level results grid for a campaign.",campaignIdProps,new String[]{"campaignId"}));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaign_results_steps","Get the step-level results for a campaign. Note: the underlying ZenraNo REST endpoint this mirrors currently returns the same testcase-level results as zenrano_get_campaign_results_testcases rather than true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).",campaignIdProps,new String[]{"campaignId"}));
			}
		//=======================================================================
		//campaign-sessions tree, campaign tests, session details/bugs/SUT, session results
		//=======================================================================
			{
			// campaignId is required here, while treeFilter may be left out and then reaches the
			// API as null.
			final JSONObject campaignSessionsProps=new JSONObject();
			campaignSessionsProps.put("campaignId",McpToolHelper.stringProperty("Numeric campaign ID."));
			campaignSessionsProps.put("treeFilter",McpToolHelper.stringProperty("Optional tree-node filter string restricting the returned sessions."));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaign_sessions","Get the tree of execution sessions under a campaign.",campaignSessionsProps,new String[]{"campaignId"}));
			}
			{
			// A new object with the same single property is built here, because the earlier
			// campaignIdProps is out of scope in this block.
			final JSONObject campaignIdProps=new JSONObject();
			campaignIdProps.put("campaignId",McpToolHelper.stringProperty("Numeric campaign ID."));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_campaign_tests","Get the ordered list of tests assigned to a campaign.",campaignIdProps,new String[]{"campaignId"}));
			}
			{
			final JSONObject detailsProps=new JSONObject();
			// Holds the session id as text, like campaignId elsewhere, which the handler checks
			// for null or empty before use.
			detailsProps.put("sessionId",McpToolHelper.stringProperty("Numeric campaign-session ID."));
			detailsProps.put("frozen",McpToolHelper.booleanProperty("Return the frozen (historical, timetag-pinned) revision instead of the latest one. Default false."));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_session_details","Fetch a campaign execution session's full details by numeric session ID.",detailsProps,new String[]{"sessionId"}));
			}
			{
			// Five session tools share this schema, with sessionId as the only property and the
			// only required one.
			final JSONObject sessionIdProps=new JSONObject();
			sessionIdProps.put("sessionId",McpToolHelper.stringProperty("Numeric campaign-session ID."));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_session_bugs","Get the bugs/defects associated with a campaign execution session.",sessionIdProps,new String[]{"sessionId"}));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_session_sut","Get the SUT (System Under Test) attached to a campaign execution session.",sessionIdProps,new String[]{"sessionId"}));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_session_results_tests","Get the test-level results grid for a campaign execution session.",sessionIdProps,new String[]{"sessionId"}));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_session_results_testcases","Get the testcase-level results grid for a campaign execution session.",sessionIdProps,new String[]{"sessionId"}));
			tools.put(McpToolHelper.toolDefinition("zenrano_get_session_results_steps","Get the step-level results for a campaign execution session. Note: the underlying ZenraNo REST endpoint this mirrors currently returns the same testcase-level results as zenrano_get_session_results_testcases rather than true step-level data (a pre-existing server-side behavior, not specific to this MCP tool).",sessionIdProps,new String[]{"sessionId"}));
			}
			{
			// Only parentFolderId and campaignName are required. The handler checks both itself
			// before calling the API, and sends an empty execution mode when parallelExecution is
			// absent or false.
			final JSONObject sig=new JSONObject();
			sig.put("parentFolderId",McpToolHelper.stringProperty("Numeric ID of the parent folder to create the campaign under."));
			sig.put("campaignName",McpToolHelper.stringProperty("Campaign name."));
			// May be absent. The handler passes whatever getString returns for it as form field 1,
			// without a check.
			sig.put("campaignDescription",McpToolHelper.stringProperty("Optional campaign description (HTML allowed)."));
			sig.put("parallelExecution",McpToolHelper.booleanProperty("Whether the campaign's tests execute in parallel, as opposed to sequentially. Default false."));
			tools.put(McpToolHelper.toolDefinition("zenrano_create_campaign","Create a new campaign.",sig,new String[]{"parentFolderId","campaignName"}));
			}
		}//registerTools

	/**
	 * Dispatches a campaign/session MCP tool call by name.
	 * Returns {@code null} if the tool name is not a campaign/session tool.
	 *
	 * @param arguments the MCP tool-call {@code arguments} object
	 */
	public static JSONObject dispatchTool(HttpSession session,HttpServletRequest request,String toolName,JSONObject arguments)
		{
		// Names are compared with the constant first, so a null toolName matches nothing and
		// yields null instead of throwing. Each name here must also appear in registerTools. A
		// name in only one list would be offered without a handler, or handled without being
		// offered.
		if ("zenrano_get_campaigns_tree".equals(toolName)) return getCampaignsTree(session,arguments);
		if ("zenrano_get_campaign_details".equals(toolName)) return getCampaignDetails(session,arguments);
		if ("zenrano_get_campaign_results_tests".equals(toolName)) return getCampaignResultsTests(session,arguments);
		if ("zenrano_get_campaign_results_testcases".equals(toolName)) return getCampaignResultsTestcases(session,arguments);
		if ("zenrano_get_campaign_results_steps".equals(toolName)) return getCampaignResultsSteps(session,arguments);
		if ("zenrano_get_campaign_sessions".equals(toolName)) return getCampaignSessions(session,arguments);
		if ("zenrano_get_campaign_tests".equals(toolName)) return getCampaignTests(session,arguments);
		if ("zenrano_get_session_details".equals(toolName)) return getSessionDetails(session,arguments);
		if ("zenrano_get_session_bugs".equals(toolName)) return getSessionBugs(session,arguments);
		if ("zenrano_get_session_sut".equals(toolName)) return getSessionSut(session,arguments);
		if ("zenrano_get_session_results_tests".equals(toolName)) return getSessionResultsTests(session,arguments);
		if ("zenrano_get_session_results_testcases".equals(toolName)) return getSessionResultsTestcases(session,arguments);
		if ("zenrano_get_session_results_steps".equals(toolName)) return getSessionResultsSteps(session,arguments);
		// Only campaign creation receives the servlet request, which carries the form body to the
		// API.
		if ("zenrano_create_campaign".equals(toolName)) return createCampaign(session,request,arguments);
		return null;
		}

	//=======================================================================
	//zenrano_get_campaigns_tree
	//=======================================================================
	private static JSONObject getCampaignsTree(HttpSession session,JSONObject arguments)
		{
		// treeFilter may be null when absent. The two trailing nulls fill getCampaignTree's
		// remaining parameters, so no further narrowing is passed.
		final String treeFilter=McpToolHelper.getString(arguments,"treeFilter");
		return McpToolHelper.toResult(CampaignSessionApi.getCampaignTree(session,treeFilter,null,null));
		}

	//=======================================================================
	//zenrano_get_campaign_details
	//=======================================================================
	private static JSONObject getCampaignDetails(HttpSession session,JSONObject arguments)
		{
		final String campaignId=McpToolHelper.getString(arguments,"campaignId");
		// Null and empty text are both rejected here, so the API is never called without an id.
		if (campaignId==null || campaignId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignId");
		// Defaults to false when absent. ""+frozen then turns the flag into "true" or "false" for
		// the API.
		final boolean frozen=McpToolHelper.getBoolean(arguments,"frozen",false);
		return McpToolHelper.toResult(CampaignSessionApi.getFrozenCampaign(session,campaignId,""+frozen));
		}

	//=======================================================================
	//zenrano_get_campaign_results_tests
	//=======================================================================
	private static JSONObject getCampaignResultsTests(HttpSession session,JSONObject arguments)
		{
		final String campaignId=McpToolHelper.getString(arguments,"campaignId");
		if (campaignId==null || campaignId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignId");
		// The test-level results view is served by getCampaignsByIds, with the single campaign id
		// as its argument.
		return McpToolHelper.toResult(CampaignSessionApi.getCampaignsByIds(session,campaignId));
		}

	//=======================================================================
	//zenrano_get_campaign_results_testcases
	//=======================================================================
	private static JSONObject getCampaignResultsTestcases(HttpSession session,JSONObject arguments)
		{
		final String campaignId=McpToolHelper.getString(arguments,"campaignId");
		if (campaignId==null || campaignId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignId");
		// The testcase-level view comes from getCampaignsSummary, which the steps handler below
		// also calls with the same argument.
		return McpToolHelper.toResult(CampaignSessionApi.getCampaignsSummary(session,campaignId));
		}

	//=======================================================================
	//zenrano_get_campaign_results_steps
	//NOTE: returns the same testcase-level data as zenrano_get_campaign_results_testcases.
	//=======================================================================
	private static JSONObject getCampaignResultsSteps(HttpSession session,JSONObject arguments)
		{
		final String campaignId=McpToolHelper.getString(arguments,"campaignId");
		if (campaignId==null || campaignId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignId");
		return McpToolHelper.toResult(CampaignSessionApi.getCampaignsSummary(session,campaignId));
		}

	//=======================================================================
	//zenrano_get_campaign_sessions
	//=======================================================================
	private static JSONObject getCampaignSessions(HttpSession session,JSONObject arguments)
		{
		final String campaignId=McpToolHelper.getString(arguments,"campaignId");
		if (campaignId==null || campaignId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignId");
		// Read only after campaignId passes its check. A missing filter is forwarded as null.
		final String treeFilter=McpToolHelper.getString(arguments,"treeFilter");
		return McpToolHelper.toResult(CampaignSessionApi.getCampaignTreeFiltered(session,campaignId,treeFilter));
		}

	//=======================================================================
	//zenrano_get_campaign_tests
	//=======================================================================
	private static JSONObject getCampaignTests(HttpSession session,JSONObject arguments)
		{
		final String campaignId=McpToolHelper.getString(arguments,"campaignId");
		if (campaignId==null || campaignId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignId");
		// The ordered test list for the tool comes from getCampaignInfoJson for this campaign.
		return McpToolHelper.toResult(CampaignSessionApi.getCampaignInfoJson(session,campaignId));
		}

	//=======================================================================
	//zenrano_get_session_details
	//=======================================================================
	private static JSONObject getSessionDetails(HttpSession session,JSONObject arguments)
		{
		final String sessionId=McpToolHelper.getString(arguments,"sessionId");
		// Same rule as for campaignId: a null or empty sessionId returns the error result before
		// any API call.
		if (sessionId==null || sessionId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: sessionId");
		final boolean frozen=McpToolHelper.getBoolean(arguments,"frozen",false);
		// As in getCampaignDetails, the flag reaches getSessionDetails2 as the text "true" or
		// "false".
		return McpToolHelper.toResult(CampaignSessionApi.getSessionDetails2(session,sessionId,""+frozen));
		}

	//=======================================================================
	//zenrano_get_session_bugs
	//=======================================================================
	private static JSONObject getSessionBugs(HttpSession session,JSONObject arguments)
		{
		final String sessionId=McpToolHelper.getString(arguments,"sessionId");
		if (sessionId==null || sessionId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: sessionId");
		// The session's bugs are read through getSessionData.
		return McpToolHelper.toResult(CampaignSessionApi.getSessionData(session,sessionId));
		}

	//=======================================================================
	//zenrano_get_session_sut
	//=======================================================================
	private static JSONObject getSessionSut(HttpSession session,JSONObject arguments)
		{
		final String sessionId=McpToolHelper.getString(arguments,"sessionId");
		if (sessionId==null || sessionId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: sessionId");
		// The SUT answer comes from getSessionInstances for the session.
		return McpToolHelper.toResult(CampaignSessionApi.getSessionInstances(session,sessionId));
		}

	//=======================================================================
	//zenrano_get_session_results_tests
	//=======================================================================
	private static JSONObject getSessionResultsTests(HttpSession session,JSONObject arguments)
		{
		final String sessionId=McpToolHelper.getString(arguments,"sessionId");
		if (sessionId==null || sessionId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: sessionId");
		// The test-level grid comes from sessionObjectList, whereas the testcase and steps
		// handlers both call sessionObjectTree.
		return McpToolHelper.toResult(CampaignSessionApi.sessionObjectList(session,sessionId));
		}

	//=======================================================================
	//zenrano_get_session_results_testcases
	//=======================================================================
	private static JSONObject getSessionResultsTestcases(HttpSession session,JSONObject arguments)
		{
		final String sessionId=McpToolHelper.getString(arguments,"sessionId");
		if (sessionId==null || sessionId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: sessionId");
		return McpToolHelper.toResult(CampaignSessionApi.sessionObjectTree(session,sessionId));
		}

	//=======================================================================
	//zenrano_get_session_results_steps
	//NOTE: returns the same testcase-level data as zenrano_get_session_results_testcases.
	//=======================================================================
	private static JSONObject getSessionResultsSteps(HttpSession session,JSONObject arguments)
		{
		final String sessionId=McpToolHelper.getString(arguments,"sessionId");
		if (sessionId==null || sessionId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: sessionId");
		return McpToolHelper.toResult(CampaignSessionApi.sessionObjectTree(session,sessionId));
		}

	//=======================================================================
	//zenrano_create_campaign
	//=======================================================================
	private static JSONObject createCampaign(HttpSession session,HttpServletRequest request,JSONObject arguments)
		{
		// The two required arguments are checked in this order. When both are missing, only the
		// parentFolderId error is reported.
		final String parentFolderId=McpToolHelper.getString(arguments,"parentFolderId");
		if (parentFolderId==null || parentFolderId.isEmpty()) return McpToolHelper.errorResult("Missing required argument: parentFolderId");
		final String campaignName=McpToolHelper.getString(arguments,"campaignName");
		if (campaignName==null || campaignName.isEmpty()) return McpToolHelper.errorResult("Missing required argument: campaignName");
		// Read with org.json optBoolean rather than McpToolHelper.getBoolean. When the key is
		// absent, or its value cannot be read as a boolean, the result is false.
		final boolean parallelExecution=arguments.has("parallelExecution") ? arguments.optBoolean("parallelExecution",false) : false;
		// The session's localization object is needed only to label parallel execution with a
		// localized term.
		CLocalization go=(CLocalization)session.getAttribute("localization");
		// The execution field holds the localized label.In_parallel term for parallel campaigns
		// and an empty string for sequential ones.
		String execution=parallelExecution ? go.getTerm("label.In_parallel") : "";
		// form fields: 0=name, 1=description, 2=execution mode
		return McpToolHelper.toResult(CampaignSessionApi.createCampaign(session,McpToolHelper.withBody(request,new FormBuilder()
			.addTextItem(0,campaignName)
			.addTextItem(1,McpToolHelper.getString(arguments,"campaignDescription"))
			.addTextItem(2,execution)
			.toJson()),parentFolderId));
		}
	}
