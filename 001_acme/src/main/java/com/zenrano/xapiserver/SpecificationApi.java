/*
 * Serves the specification endpoints as static methods that each return a JSON string. A method
 * checks its parameters and the session's right and returns the first error message it gets; only
 * then does it call the tree builder, the select engine or the attachment manager. Reads by id
 * list go through getLinked and reads by single id through getSpecificationData, both converting
 * the engine's XML to JSON at the session's timetag. Creation chains the specification row, its
 * content row and its timetag link, then records a change and runs the trigger. Generation
 * registers a LongTask in AppContext.registry before the worker pool runs it, and returns the task
 * id at once.
 */
package com.zenrano.xapiserver;

import acme.AppContext;
import acme.ExportScope;
import acme.ServiceLocator;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * API operations on specifications.
 */
public class SpecificationApi {

	/**
	 * Returns the specification tree
	 * @param httpSession the httpSession
	 * @param treeFilter the tree filter
	 * @param cache not used: the specification tree is always built
	 * @param cacheTime not used
	 * @return specification tree
	 */
	public static String getSpecificationsTree(HttpSession httpSession, String treeFilter, String cache, String cacheTime) {
		// The right is checked before the filter, so a caller without it gets the rights error
		// even when the filter is bad.
		String msg = ApiResponses.checkRight(httpSession, 500);
		if (msg != null) return msg;
		if ((msg = ApiResponses.checkTreeFilter("treeFilter", treeFilter)) != null) return msg;
		// A null filter reaches the builder as an empty string.
		return ServiceLocator.getSpecificationTreeBuilder().buildSpecTree(httpSession, treeFilter == null ? "" : treeFilter);
	}

	/**
	 * Get specification details, at the session's timetag when frozen, else the latest revision
	 */
	public static String getSpecificationDetails(HttpSession httpSession, String specificationId, boolean frozen) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("specificationId", specificationId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 500)) != null) return msg;
		// Frozen reads pass the session's timetag attribute as text; other reads pass the fixed
		// value "10".
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSpecificationDetails(specificationId, frozen ? "" + httpSession.getAttribute("timetag_id") : "10"));
	}

	/** the specifications related to some specifications */
	public static String getLinkedSpecifications(HttpSession httpSession, String specificationIds) {
		// The four link readers differ only in the link kind and the right: tests need 506, the
		// others 505.
		return getLinked(httpSession, specificationIds, 505, "specifications");
	}

	/** the SUTs linked (through their requirements) to some specifications */
	public static String getLinkedSuts(HttpSession httpSession, String specificationIds) {
		return getLinked(httpSession, specificationIds, 505, "suts");
	}

	/** the requirements linked to some specifications */
	public static String getLinkedRequirements(HttpSession httpSession, String specificationIds) {
		return getLinked(httpSession, specificationIds, 505, "requirements");
	}

	/** the tests linked to some specifications */
	public static String getLinkedTests(HttpSession httpSession, String specificationIds) {
		return getLinked(httpSession, specificationIds, 506, "tests");
	}

	private static String getLinked(HttpSession httpSession, String ids, int rightId, String kind) {
		// The ids arrive comma-separated, e.g. "3,7" becomes ["3","7"], and the list is validated
		// as integers before the right is tested.
		Vector vSpecificationIds = CConversionUtils.delimitedStringToStringVector(ids, ",");
		String msg = null;
		if((msg = ApiResponses.checkIntegerList("specificationIds", vSpecificationIds)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, rightId)) != null) return msg;
		// Link reads always use the session's timetag, unlike getSpecificationDetails, which can
		// pass "10" instead.
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSpecificationLinks(kind, vSpecificationIds, "" + httpSession.getAttribute("timetag_id")));
	}

	/** the defects found by the tests of a specification */
	public static String getLinkedBugs(HttpSession httpSession, String specificationId) {
		return getSpecificationData(httpSession, specificationId, "bugs");
	}

	/** the test results of the tests of a specification */
	public static String getResultsTests(HttpSession httpSession, String specificationId) {
		return getSpecificationData(httpSession, specificationId, "testResults");
	}

	/** the testcase results of the tests of a specification */
	public static String getResultsTestcases(HttpSession httpSession, String specificationId) {
		return getSpecificationData(httpSession, specificationId, "testcaseResults");
	}

	/** the change history of a specification */
	public static String getChanges(HttpSession httpSession, String specificationId) {
		return getSpecificationData(httpSession, specificationId, "changes");
	}

	private static String getSpecificationData(HttpSession httpSession, String specificationId, String kind) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("specificationId", specificationId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 500)) != null) return msg;
		// The single id is wrapped in a one-element vector so the same getSpecificationLinks call
		// serves both list and single-id reads.
		Vector vSpecificationIds = new Vector();
		vSpecificationIds.add(specificationId);
		return CConversionUtils.xmlToJson(ServiceLocator.getSelectEngine().getSpecificationLinks(kind, vSpecificationIds, "" + httpSession.getAttribute("timetag_id")));
	}

	/**
	 * Create a specification from the form [0 formal, 1 name, 2 description, 4 priority, 5 status]
	 * @return the json error/create message
	 */
	public static String createSpecification(HttpSession httpSession, HttpServletRequest httpServletRequest, String parentFolderId) {
		String msg = ApiResponses.checkIdParameter("parentFolderId", parentFolderId);
		if(msg != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 501)) != null) return msg;

		// Fields are read by their numeric form id. Only the name (field 1) is required, and it is
		// checked before any insert, so a blank name creates nothing.
		String requestBody = ApiResponses.readBody(httpServletRequest);
		String title = ApiResponses.getFieldValue(requestBody, 1);
		if((msg = ApiResponses.checkNotEmpty("name", title)) != null) return msg;
		boolean formal = ApiResponses.getBooleanField(requestBody, 0);
		String description = ApiResponses.getOptionalValue(requestBody, 2);
		int priority = ApiResponses.getIntFieldValue(requestBody, 4);
		int status = ApiResponses.getIntFieldValue(requestBody, 5);

		// A positive return is the new specification id; zero or a negative value is passed on as
		// the error code.
		int returnCode = ServiceLocator.getAttachmentManager().insertSpecification(parentFolderId, title);
		if (returnCode <= 0)
			return ApiResponses.errorWithCode(returnCode, "Couldn't create the specification");
		// The content row needs the id from the first insert, and the timetag link below needs the
		// content id, so these three steps must run in this order.
		int contentId = ServiceLocator.getAttachmentManager().insertSpecificationWithZeroedFields("" + returnCode, formal ? "1" : "0", description, "" + priority, "" + status, "1", "0");
		if(contentId <= 0)
			return ApiResponses.errorWithCode(-1, "Couldn't create the specification content");
		if(ServiceLocator.getAttachmentManager().linkSpec("" + contentId, "10") < 0)
			return ApiResponses.errorWithCode(-1, "Couldn't associate timetag");

		// The change record is written once the content and timetag link exist; its text joins
		// ExportScope's item description with the title.
		ServiceLocator.getAttachmentManager().insertChange("5", "" + returnCode, CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), "" + httpSession.getAttribute("user_id"), "1", (ExportScope.describeItem((short) 5, returnCode) + " " + title));

		// The trigger runs only when one is configured; a result other than 1 is logged, and the
		// creation still answers success.
		if (AppContext.trigger != null) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt case]  ", "starting trigger " + AppContext.baseName + " - onSpecificationCreated()...");
			if(AppContext.trigger.onSpecificationCreated(returnCode, title, description, formal, (short) priority, (short) status).getResult() != 1)
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[main          ]  ", "trigger.onSpecificationCreated() returned a failure!");
		}
		return "{\"result\":\"success\",\"id\":" + returnCode + ",\"parentFolderId\":" + parentFolderId + "}";
	}

	/**
	 * Set the requirements (of a connector) linked to a specification to the ids of the body
	 */
	public static String linkToRequirements(HttpSession httpSession, HttpServletRequest httpServletRequest, String connectorIndex, String specificationId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("specificationId", specificationId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 505)) != null) return msg;
		// A missing or blank connector index means connector 0; a given one must pass the id check
		// before it is parsed, e.g. "2" gives 2.
		short conIndex = 0;
		if(connectorIndex != null && connectorIndex.trim().length() > 0) {
			if((msg = ApiResponses.checkIdParameter("connectorIndex", connectorIndex)) != null) return msg;
			conIndex = Short.parseShort(connectorIndex);
		}
		Vector requirementIds = ApiResponses.parseIntegerList(ApiResponses.readBody(httpServletRequest));
		// Existing links of this connector index are deleted first, so the body's ids replace them
		// rather than adding to them; links under other connector indexes stay.
		ServiceLocator.getSqlDeleteQueries().deleteTaggedLinksByIndex("conn_index", "" + conIndex, "table_req_spec", "specification_id", specificationId);
		return ApiResponses.result(ServiceLocator.getAttachmentManager().linkRequirementsToSpecification(conIndex, requirementIds, specificationId));
	}

	/**
	 * Set the tests linked to a specification to the ids of the body
	 */
	public static String linkToTests(HttpSession httpSession, HttpServletRequest httpServletRequest, String specificationId) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("specificationId", specificationId)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 506)) != null) return msg;
		// Unlike linkToRequirements, no links are deleted here first; the answer is built from
		// linkTestsToSpecification's result.
		Vector testIds = ApiResponses.parseIntegerList(ApiResponses.readBody(httpServletRequest));
		return ApiResponses.result(ServiceLocator.getAttachmentManager().linkTestsToSpecification(testIds, specificationId));
	}

	/**
	 * Start the long task generating specifications from requirements
	 * @return the id of the long task (JSON)
	 */
	public static String generateSpecifications(HttpSession httpSession, HttpServletRequest httpServletRequest, String keepExisting, String includeDetails,
			String requirementsAx, String destinationFolderId, String originFolderId, String mode, String htmlPanelType, String requirementFilter, String requirementView) {
		String msg = null;
		if((msg = ApiResponses.checkIdParameter("destinationFolderId", destinationFolderId)) != null) return msg;
		if((msg = ApiResponses.checkIdParameter("originFolderId", originFolderId)) != null) return msg;
		if((msg = ApiResponses.checkShort("mode", mode)) != null) return msg;
		if((msg = ApiResponses.checkRight(httpSession, 502)) != null) return msg;
		// The session's localization supplies the task label, so it must be set before this call.
		CLocalization l = (CLocalization)httpSession.getAttribute("localization");
		String longTaskId = UUID.randomUUID().toString();
		// The origin folder is recorded as the task's scope and the destination folder as its
		// target; both ids passed the id checks above before parseInt runs.
		LongTask longTask = new LongTask(longTaskId, "generateSpecifications", l.getTerm("longtask.Generate_specifications"),
				(short) 4, (short) 4, Integer.parseInt(originFolderId), (short) 5, (short) 5, Integer.parseInt(destinationFolderId));
		// The task is registered before it is submitted, so it can be looked up by its id even
		// before the worker starts.
		AppContext.registry.put(longTaskId, longTask);
		String requestId = httpServletRequest.getHeader("X-Request-ID");
		// When the client sends an X-Request-ID header, that id is mapped to the task id in
		// AppContext.sessionMap.
		if (requestId != null) AppContext.sessionMap.put(requestId, longTaskId);
		// A missing panel type defaults to "4". The work runs in the pool, so this method returns
		// without waiting for it.
		AppContext.workerPool.submit(new GenerateSpecificationsTask(longTask, keepExisting, includeDetails, httpSession, requirementsAx, destinationFolderId,
				originFolderId, mode, htmlPanelType == null ? "4" : htmlPanelType, requirementFilter, requirementView));
		return ApiResponses.longTaskStarted(longTaskId);
	}
}
