package com.zenrano.xapiserver;

import acme.AppContext;
import acme.ConnectionRecovery;
import acme.ServiceLocator;
import acme.SpecificationGenerator;
import acme.SqlEscaper;

import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The generateSpecifications request run without a user session (database patches): the
 * integrated requirement tree is copied as a specification tree, as the job does in mode 3.
 */
public class ApiQueries {

	/**
	 * Copies the requirement folder requirementFolderId (panel type 4, mode 3) under the
	 * specification folder specificationFolderId, one specification per requirement linked to it,
	 * in the name of the administrator (user 10).
	 * @return {"result":"success","content":[{"r":requirementId,"s":specificationId},...]}
	 */
	public static String request(String htmlPanelType, String requirementFolderId, String htmlPanelTypeAndMode, String specificationFolderId,
			String keepExisting, String includeDetails) {
		HashMap directoryMap = ServiceLocator.getTuService().runMapQuery((short) 1003,
				"SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
		HashMap childrenMap = ServiceLocator.getTuService().runMapQuery((short) 1003,
				"SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder"
				+ " WHERE table_req_int.folder_id=table_folder.folder_id ORDER BY table_folder.folder_id");
		HashMap issueMap = ServiceLocator.getTuService().runMapQuery((short) 1008,
				"SELECT table_req_int.requirement_id, requirement_name, requirement_description, status, priority FROM table_req_int, table_req_int_data, table_req_int_data_tag"
				+ " WHERE 1=1 " + SqlEscaper.requirementRevisionCondition("10"));
		Vector acl = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(
				CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getChildObjectsXml(specificationFolderId)), "//object"));
		int sourceFolderId = Integer.parseInt(requirementFolderId);
		String links = SpecificationGenerator.generateSpecifications(null, Short.parseShort(htmlPanelType), directoryMap, childrenMap, issueMap, sourceFolderId,
				(CNameAndIdArrayDescriptor) directoryMap.get(sourceFolderId), Integer.parseInt(specificationFolderId), acl, null, null,
				Boolean.parseBoolean(keepExisting), Boolean.parseBoolean(includeDetails), AppContext.localization, "10", (short) -1);
		return new JSONObject().put("result", "success").put("content", new JSONObject(links).getJSONArray("links")).toString();
	}
}
