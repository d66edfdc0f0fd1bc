/*
 * Copies stored items by reading each source through the select engine as XML strings or DOM nodes
 * and writing the copy through the attachment manager; the items are SUTs, requirements,
 * specifications, tests with their test cases, reusable test cases, campaigns, campaign sessions,
 * schedules, explorations and folder trees. Most int-returning copy methods follow one sequence:
 * choose a name, read the source form, insert the item row, copy attachments, insert and link a
 * content row, copy custom attribute values through initAttributes, optionally recreate links,
 * then write two change entries. They return the new id, or -1 at the first required step that
 * fails, leaving earlier inserts in place. copyChildren recurses through a folder and dispatches
 * on the numeric item type. The HttpSession supplies the localization, timetag and user id.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers; nothing here keeps per-instance state, so every call works from its
 * arguments, the session attributes and the shared AppContext and ServiceLocator objects.
 */
public class ItemCopier implements	ReportExportable,
	      							IConstants
	   							{
	// Attribute types
	public static final String attributeTypes[] = {
									"boolean",
									"choice",
									"html",
									"integer",
									"string",
									"user",
									"usergroup",
									"date"
									};



	// HELPERS FOR COPYING / MOVING


	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int copySut(	HttpSession session,
								short srcType, int srcId, String srcName,
								short dstType, int dstParentFolderId,
								boolean renameIfNecessary,
								boolean copyLinks
									)
		{
		// Used only when an attachment's content copy fails, to tell deleteAttachments which item
		// kind the orphan row belongs to.
		String srcTypeName = ExportScope.getTypeName(srcType);

		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		// Without renaming, the full uncropped source name is reused as is; only the renaming
		// branch works from the cropped copy.
		String newName = srcName;
		
		// getFirstAvailableName receives the table, name column, parent column, cropped name and
		// destination folder id, and its result becomes the new name, so a name clash inside the
		// destination folder is resolved before the insert.
		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_sut", "sut_name", "folder_id", srcNameCropped, dstParentFolderId);

		// The form is read with the session's localization; the false argument is passed through
		// unchanged, and the returned node is the context for every relative XPath below.
		Node xmlSrcForm = ServiceLocator.getSelectEngine().getSut
																				("" + srcId,
																				false,
																				(CLocalization) session.getAttribute("localization")
																				);
		// A missing source ends the copy before anything has been written to the database.
		if (xmlSrcForm==null)
			return -1;
			
		// get the source form's fields
		String itemType			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='2']/@value");
		String itemDom			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='7']/@value");
		String itemSubDom		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='8']/@value");
		String itemDesc			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='4']");
		String itemUsrNote		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='5']");
		String itemUrl			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='6']");

		// insert data in the database
		int newSutId = ServiceLocator.getAttachmentManager().insertSut
																					(
																					"" + dstParentFolderId,
																					newName
																					);
		// A non-positive id from the row insert means nothing was created, so -1 is returned
		// before attachments or content are touched.
		if (newSutId<=0)
			// insert fail
			return -1;


		// copy the attachments
		String xmlAttachments = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_sut", "sut", "" + srcId);
		// The attachment XML is parsed and its first child is used as the context, so only object
		// elements directly under that first node are treated as attachments.
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlAttachments).getFirstChild(),
													"object");
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			// The id attribute must exist and be an integer; a missing attribute or non-numeric
			// text throws instead of returning -1.
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );
			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_sut",
																									"sut_id",
																									"" + newSutId,
																									"" + attachmentId
																									);
			// A failed row copy stops copying the remaining attachments but not the SUT copy
			// itself: the loop breaks and the method goes on to insert the content.
			if (newAttachmentId<=0)
				{
				System.err.println("couldn't copy the attachment !!!");
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_sut", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				// The attachment row already exists at this point, so it is deleted again to avoid
				// leaving a row whose data was never copied; the loop then stops as above.
				System.err.println("couldn't copy the attachment content !!!");
				// remove the incomplete attachment
				Vector v_errorAttachmentIds = new Vector();
				v_errorAttachmentIds.add(Integer.valueOf(newAttachmentId));
				// deleteAttachments takes a vector of ids, here a single-element one holding just
				// the new attachment id.
				ServiceLocator.getSqlDeleteQueries().deleteAttachments(v_errorAttachmentIds, srcTypeName);
				break;
				}
			}


		// insert form data
		int newDataId = ServiceLocator.getAttachmentManager().insertSutContent
																					(
																					""+newSutId,
																					itemType,
																					itemDom,
																					itemSubDom,
																					itemDesc,
																					itemUsrNote,
																					itemUrl,
																					"1",	// version number
																					"0"		// status
																					);
		// The content row gets version "1" and status "0"; a failed insert returns -1, and so does
		// a non-positive result from linkSut on the new content id with the literal "10".
		if (newDataId<=0)
			return -1;


		// "fork" the data
		if(ServiceLocator.getAttachmentManager().linkSut
																		(
																		""+newDataId,
																		"10"
																		)
																		<=0
			) return -1;


		// copy the data attributes and its values
		String xmlReq = ServiceLocator.getSelectEngine().getSutAttributesByRemoteId("" + srcId);
		// The short 11 is the same type code copyChildren dispatches to copySut; the source
		// attribute XML is copied onto the new content row, and any negative status aborts the
		// copy.
		int status = initAttributes((short)11, xmlReq, ""+newDataId);		
		if (status<0)  return -1;			


		//
		// copy the links
		//
		if (copyLinks)
			{
			// Sums the links created across all connectors; after the loop updateStatus only
			// learns whether this total is above zero, together with the session's localization
			// and timetag.
			int nbInsertedLinks = 0;

			// requirements
			for (int connector_id=0; connector_id<AppContext.requirementPropsAlt.nbConnectors; connector_id++)
				{
				// The lookup takes a vector of ids as strings, here holding only the source SUT
				// id, and is repeated for each connector index from 0 up to nbConnectors.
				Vector vReqIds = new Vector();
				vReqIds.add(""+srcId);
				String xmlRequirements = ServiceLocator.getSelectEngine().getRequirementsBySutIds(connector_id,
																								vReqIds,
																								"" + String.valueOf((Object) session.getAttribute("timetag_id"))
																								);
				// parse the xml
				Document xmlReqServer = CXmlDocumentFactory.createXMLDoc(xmlRequirements);
				// Collects the requirement ids found for this connector as Integer objects, which
				// is what linkRequirementsToSut receives.
				Vector vReqSuperIds = new Vector();
				NodeList xmlReqServerObjects = CXmlDocumentFactory.getNodeObjListFromXPath(xmlReqServer, "list/object");
				for (int i=0; i<xmlReqServerObjects.getLength();i++)
					{
					// Each list/object element must carry a numeric id attribute or parsing
					// throws.
					vReqSuperIds.add(Integer.valueOf(Integer.parseInt(xmlReqServerObjects.item(i).getAttributes().getNamedItem("id").getNodeValue())));
					}
				// Skips the link call when the source has no requirements on this connector, so no
				// empty batch is sent.
				if (vReqSuperIds.size()>0)
					{
					int insertCount = ServiceLocator.getAttachmentManager().linkRequirementsToSut
																									(
																									connector_id,
																									vReqSuperIds,
																									""+newSutId
																									);
					nbInsertedLinks = nbInsertedLinks + insertCount;
					// A partial link count is only reported on standard error; the copy continues
					// and still returns the new id. Example: three requirements found and two
					// linked adds 2 to the total and prints the message.
					if (insertCount != vReqSuperIds.size() )
						{
						System.err.println("could not copy the links to the requirements " + vReqSuperIds);
						}
					}
				}

			// update status if necessary
			ItemStatusUpdater.updateStatus(newSutId,
								nbInsertedLinks > 0,
								(CLocalization)session.getAttribute("localization"),
								""+String.valueOf((Object) session.getAttribute("timetag_id"))
								);
			}
		// - - - - - -


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Both change entries use the same timestamp string from one Calendar; this first one is
		// written against the source id with code "100" and text of the form "source description
		// name --> destination description".
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"11",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstParentFolderId)
																	);
		// The second entry is written against the new id with code "1" and names the copy with the
		// final name; it describes the copy with srcType, since the copy keeps the source's kind.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"11",
																	""+newSutId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newSutId) + " " + newName
																	);
		// Reaching this line means every required step succeeded; attachment and link problems
		// above were only logged.
		return newSutId;
		}




	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int copyRequirement
												(
												HttpSession session,
												short srcType, int srcId, String srcName,
												short dstType, int dstParentFolderId,
												boolean renameIfNecessary,
												boolean copyLinks
												)
		{
		// Needed only to delete a half-copied attachment row in the loop below.
		String srcTypeName = ExportScope.getTypeName(srcType);

		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		// Stays the uncropped source name unless renaming is requested.
		String newName = srcName;
		
		// Looks for a free name among requirements in the destination folder, using the cropped
		// name as the starting point.
		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_req_int", "requirement_name", "folder_id", srcNameCropped, dstParentFolderId);

		// A null form stops the copy before any insert.
		Node xmlSrcForm = ServiceLocator.getSelectEngine().a_req_selectDataById
																			("" + srcId,
																			false,
																			(CLocalization) session.getAttribute("localization")
																			);
		if (xmlSrcForm==null)
			return -1;
			
		// get the source form's global type to see if it's a specification
		short globalType = RequirementFormatter.parseGlobalType(CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='6']/@value"));
		
		// if it's not a specification, get the type also
		int type;
		// A global type of 1 forces type 10 without reading form item 1; any other global type is
		// parsed from item 1's value with the session's localization.
		if (globalType == 1)
			type = 10;
		else
			type = RequirementFormatter.parseRequirementType(
													CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='1']/@value"),
													(CLocalization) session.getAttribute("localization")
													);
	
		// get the source form's fields
		String itemPlan			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='3']");
		String itemCat			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='5']/@value");
		String itemCritico		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='4']/@value");
		String itemCategory		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='8']/@value");
		String itemCategory0 	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='8']/@parameters");
		// Form item 8's parameters attribute must hold at least four semicolon-separated shorts,
		// for example "1;0;2;3" gives PosP 1, PosF 0, NegP 2, NegF 3; fewer parts throws
		// ArrayIndexOutOfBoundsException and empty text throws NumberFormatException.
		String[] categ0 		= itemCategory0.split(";");
		short itemCategoryPosP	= Short.parseShort( categ0[0] );
		short itemCategoryPosF	= Short.parseShort( categ0[1] );
		short itemCategoryNegP	= Short.parseShort( categ0[2] );
		short itemCategoryNegF	= Short.parseShort( categ0[3] );
	
		// SMART
		short smartScore_Specific          = 0;
		short smartScore_Measurable        = 0;
		short smartScore_AttainableReal    = 0;
		short smartScore_Relevant          = 0;
		short smartScore_TimeTractable     = 0;
		int   smartTotalGrade              = 0;
	
		// INVEST
		short investScore_Independent      = 0;
		short investScore_Negotiable       = 0;
		short investScore_Valuable         = 0;
		short investScore_Estimable        = 0;
		short investScore_Small            = 0;
		short investScore_Testable         = 0;
		int   investTotalGrade             = 0;
	
		
		// Only the exact strings "SMART" or "INVEST" fill a score family; any other setting leaves
		// all twelve values at zero.
		if ( AppContext.applicationPropsAlt.getRequirementScoringType().equals("SMART") )
			{
			// get SMART total
			smartTotalGrade = CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlSrcForm, "/form/formItem[@id='10']/@value");
		
			// get SMART grades
			String smartScore = CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "/form/formItem[@id='10']/@parameters");
			// Expects at least five parts, for example "3;4;2;5;1" fills Specific 3, Measurable 4,
			// AttainableReal 2, Relevant 5 and TimeTractable 1; the total comes separately from
			// the value attribute of the same form item.
			String smartScore_[] = smartScore.split(";");
			smartScore_Specific			= Short.parseShort( smartScore_[0] );
			smartScore_Measurable		= Short.parseShort( smartScore_[1] );
			smartScore_AttainableReal	= Short.parseShort( smartScore_[2] );
			smartScore_Relevant			= Short.parseShort( smartScore_[3] );
			smartScore_TimeTractable	= Short.parseShort( smartScore_[4] );
			}
		else
		if ( AppContext.applicationPropsAlt.getRequirementScoringType().equals("INVEST") )
			{
			// get INVEST total
			investTotalGrade = CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlSrcForm, "/form/formItem[@id='11']/@value");
		
			// get INVEST grades
			String investScore = CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "/form/formItem[@id='11']/@parameters");
			// The INVEST parameters need at least six parts, in the order Independent, Negotiable,
			// Valuable, Estimable, Small, Testable.
			String investScore_[] = investScore.split(";");
			investScore_Independent	= Short.parseShort( investScore_[0] );
			investScore_Negotiable	= Short.parseShort( investScore_[1] );
			investScore_Valuable	= Short.parseShort( investScore_[2] );
			investScore_Estimable	= Short.parseShort( investScore_[3] );
			investScore_Small		= Short.parseShort( investScore_[4] );
			investScore_Testable	= Short.parseShort( investScore_[5] );
			}
	
			
		// insert data in the database
		int newRequirementId = ServiceLocator.getAttachmentManager().insertIntRequirement
																					(
																					"" + dstParentFolderId,
																					newName
																					);
		// A failed row insert returns before any attachment is copied.
		if (newRequirementId<=0)
			// insert fail
			return -1;
		

		// copy the attachments
		String xmlAttachments = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_req_int", "requirement", "" + srcId);
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlAttachments).getFirstChild(),
													"object");
		// Copies attachments one by one; the first failure ends the loop but the requirement copy
		// carries on.
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );
			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_req_int",
																									"requirement_id",
																									"" + newRequirementId,
																									"" + attachmentId
																									);
			// The copy of the attachment row failed, so there is nothing to clean up before
			// leaving the loop.
			if (newAttachmentId<=0)
				{
				System.err.println("couldn't copy the attachment !!!");
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_req_int", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				// The row exists but its data does not, so the new row is removed before leaving
				// the loop.
				System.err.println("couldn't copy the attachment content !!!");
				// remove the incomplete attachment
				Vector v_errorAttachmentIds = new Vector();
				v_errorAttachmentIds.add(Integer.valueOf(newAttachmentId));
				// The delete is told the item kind through srcTypeName, derived from srcType at
				// the start.
				ServiceLocator.getSqlDeleteQueries().deleteAttachments(v_errorAttachmentIds, srcTypeName);
				break;
				}
			}


		// insert form data
		int newDataId = ServiceLocator.getAttachmentManager().insertRequirementContent (
																					""+newRequirementId,
																					itemPlan,
																					""+type,
																					itemCritico,
																					itemCat,
																					"0",
																					""+itemCategoryPosP, ""+itemCategoryPosF, ""+itemCategoryNegP, ""+itemCategoryNegF, itemCategory,
																					""+smartScore_Specific, ""+smartScore_Measurable, ""+smartScore_AttainableReal, ""+smartScore_Relevant, ""+smartScore_TimeTractable, ""+smartTotalGrade,
																					""+investScore_Independent, ""+investScore_Negotiable, ""+investScore_Valuable, ""+investScore_Estimable, ""+investScore_Small, ""+investScore_Testable, ""+investTotalGrade,
																					"1"		// version number
																					);
		// Every numeric field is passed to insertRequirementContent as text, built by string
		// concatenation, with status "0" and version "1"; a non-positive id, or a non-positive
		// result from linkRequirement with "10", returns -1.
		if (newDataId<=0)
			return -1;


		// "fork" the data
		if ( ServiceLocator.getAttachmentManager().linkRequirement
																					(
																					""+newDataId,
																					"10"
																					)
																					<=0
			) return -1;

		// copy the data attributes and its values
		String xmlReq = ServiceLocator.getSelectEngine().getRequirementAttributesByRemoteId("" + srcId);
		// The type code 4 matches the requirement case in copyChildren; the attributes are copied
		// with no defaults fetched and no existing values overwritten.
		int status = initAttributes((short)4, xmlReq, ""+newDataId);		
		if (status<0)  return -1;			


		//
		// copy the links
		//
		if (copyLinks)
			{
			// Counts links made on every connector, so the status update below sees true if any
			// connector produced at least one link.
			int nbInsertedLinks = 0;

			// The configured connector count bounds the loop; with zero connectors no links are
			// copied and the status update is called with false.
			for (int connector_id=0; connector_id<AppContext.requirementPropsAlt.nbConnectors; connector_id++)
				{
				Vector vIds = new Vector();
				vIds.add(""+srcId);

				// The lifecycle flag is checked inside the connector loop, so for every connector
				// the requirement is linked either to specifications or to tests, never both.
				if ( AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() )
					{
					// specifications
					String xmlSpecifications = ServiceLocator.getSelectEngine().getSpecificationsByRequirementIds(connector_id,
																								vIds,
																								"" + String.valueOf((Object) session.getAttribute("timetag_id"))
																								);
					// parse the xml
					Document xmlSpecServer = CXmlDocumentFactory.createXMLDoc(xmlSpecifications);
					Vector vSpecSuperIds = new Vector();
					NodeList xmlSpecServerObjects = CXmlDocumentFactory.getNodeObjListFromXPath(xmlSpecServer, "list/object");
					for (int i=0; i<xmlSpecServerObjects.getLength();i++)
						{
						// Ids come from the id attribute of each list/object element and must
						// parse as integers.
						vSpecSuperIds.add(Integer.valueOf(Integer.parseInt(xmlSpecServerObjects.item(i).getAttributes().getNamedItem("id").getNodeValue())));
						}
					if (vSpecSuperIds.size()>0)
						{
						int insertCount = ServiceLocator.getAttachmentManager().linkSpecificationsToRequirement
																										(
																										connector_id,
																										vSpecSuperIds,
																										""+newRequirementId
																										);
						nbInsertedLinks = nbInsertedLinks + insertCount;
						// A short count is reported but does not fail the copy.
						if (insertCount != vSpecSuperIds.size() )
							{
							System.err.println("could not copy the links to the specifications " + vSpecSuperIds);
							}
						}
					}
				else
					{
					// tests traceability
					String xmlTests = ServiceLocator.getSelectEngine().getTestsByRequirementIds(connector_id,
																								vIds,
																								"" + String.valueOf((Object) session.getAttribute("timetag_id"))
																								);
					// The test lookup takes the same single-id vector and the session timetag as
					// the specification lookup.
					Document xmlTestServer = CXmlDocumentFactory.createXMLDoc(xmlTests);
					Vector vSuperTestIds = new Vector();
					NodeList xmlTestServerObjects = CXmlDocumentFactory.getNodeObjListFromXPath(xmlTestServer, "list/object");
					for (int i=0; i<xmlTestServerObjects.getLength();i++)
						{
						// Each found test id is boxed as an Integer for linkTestsToRequirement.
						vSuperTestIds.add(Integer.valueOf(Integer.parseInt(xmlTestServerObjects.item(i).getAttributes().getNamedItem("id").getNodeValue())));
						}
					if (vSuperTestIds.size()>0)
						{
						// add Ids
						int insertCount = ServiceLocator.getAttachmentManager().linkTestsToRequirement
																								(
																								connector_id,
																								vSuperTestIds,
																								""+newRequirementId
																								);
						nbInsertedLinks = nbInsertedLinks + insertCount;
						// Like the specification branch, a mismatch between found and linked tests
						// is only logged.
						if (insertCount != vSuperTestIds.size() )
							{
							System.err.println("could not copy the links to the tests " + vSuperTestIds);
							}
						}
					}
				}

			// update status if necessary
			RequirementFormatter.updateRequirementStatus
														(
														newRequirementId,
														nbInsertedLinks > 0,
														(CLocalization)session.getAttribute("localization"),
														""+String.valueOf((Object) session.getAttribute("timetag_id"))
														);
			}
		// - - - - - -


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// The source-side entry under code "4" records where the requirement was copied to, as
		// source description, name, arrow and destination description.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"4",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstParentFolderId)
																	);
		// The new-side entry under the same code "4" names the new requirement with its final
		// name.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"4",
																	""+newRequirementId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newRequirementId) + " " + newName
																	);
		// The new requirement id, returned only after its content, link row and attributes were
		// all written.
		return newRequirementId;
		}




	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int copySpecification(HttpSession session,
														short srcType, int srcId, String srcName,
														short dstType, int dstParentFolderId,
														boolean renameIfNecessary,
														boolean copyLinks
														)
		{
		// Used only to remove an attachment row whose content failed to copy.
		String srcTypeName = ExportScope.getTypeName(srcType);

		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		// The source name is kept unless renameIfNecessary asks for the first free one.
		String newName = srcName;

		// Name uniqueness is checked among specifications of the destination folder.
		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_spec", "specification_name", "folder_id", srcNameCropped, dstParentFolderId);

		// get the source form's fields
		Node xmlSrcForm = ServiceLocator.getSelectEngine().a_spec_selectDataById
																				("" + srcId,
																				false,
																				(CLocalization) session.getAttribute("localization"),
																				""+String.valueOf((Object) session.getAttribute("timetag_id"))
																				);
		// The form was read with both localization and timetag from the session; null stops the
		// copy before any write.
		if (xmlSrcForm==null)
			return -1;
			
		// Reference, author and category come from value attributes, while item 3 is read as
		// element text.
		String itemRef			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='1']/@value");
		String itemInfo			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='3']");
		String itemAuthor		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='4']/@value");
		String itemCategory		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='5']/@value");

		// SMART
		short smartScore_Specific          = 0;
		short smartScore_Measurable        = 0;
		short smartScore_AttainableReal    = 0;
		short smartScore_Relevant          = 0;
		short smartScore_TimeTractable     = 0;
		int   smartTotalGrade              = 0;
	
		// INVEST
		short investScore_Independent      = 0;
		short investScore_Negotiable       = 0;
		short investScore_Valuable         = 0;
		short investScore_Estimable        = 0;
		short investScore_Small            = 0;
		short investScore_Testable         = 0;
		int   investTotalGrade             = 0;
	
		
		// The specification scoring setting, not the requirement one, picks which score family is
		// read here.
		if ( AppContext.applicationPropsAlt.getSpecificationScoringType().equals("SMART") )
			{
			// get SMART total
			smartTotalGrade = CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlSrcForm, "/form/formItem[@id='10']/@value");
		
			// get SMART grades
			String smartScore = CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "/form/formItem[@id='10']/@parameters");
			// Five parts are expected, for example "2;2;3;1;4"; a shorter list throws before any
			// insert happens.
			String smartScore_[] = smartScore.split(";");
			smartScore_Specific			= Short.parseShort( smartScore_[0] );
			smartScore_Measurable		= Short.parseShort( smartScore_[1] );
			smartScore_AttainableReal	= Short.parseShort( smartScore_[2] );
			smartScore_Relevant			= Short.parseShort( smartScore_[3] );
			smartScore_TimeTractable	= Short.parseShort( smartScore_[4] );
			}
		else
		if ( AppContext.applicationPropsAlt.getSpecificationScoringType().equals("INVEST") )
			{
			// get INVEST total
			investTotalGrade = CXmlDocumentFactory.getNodeIntegerValueFromXPath(xmlSrcForm, "/form/formItem[@id='11']/@value");
		
			// get INVEST grades
			String investScore = CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "/form/formItem[@id='11']/@parameters");
			// Six parts are expected in the INVEST order used by insertSpecificationContent.
			String investScore_[] = investScore.split(";");
			investScore_Independent	= Short.parseShort( investScore_[0] );
			investScore_Negotiable	= Short.parseShort( investScore_[1] );
			investScore_Valuable	= Short.parseShort( investScore_[2] );
			investScore_Estimable	= Short.parseShort( investScore_[3] );
			investScore_Small		= Short.parseShort( investScore_[4] );
			investScore_Testable	= Short.parseShort( investScore_[5] );
			}
	
		// insert data in the database
		int newSpecId = ServiceLocator.getAttachmentManager().insertSpecification (
																					"" + dstParentFolderId,
																					newName
																					);
		// A failed row insert returns -1 before anything else is written.
		if (newSpecId<=0)
			// insert fail
			return -1;


		// copy the attachments
		String xmlAttachments = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_spec", "specification", "" + srcId);
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlAttachments).getFirstChild(),
													"object");
		// Each listed attachment is copied as a row and then as content; the first failure stops
		// the loop only.
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );
			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_spec",
																									"specification_id",
																									"" + newSpecId,
																									"" + attachmentId
																									);
			if (newAttachmentId<=0)
				{
				System.err.println("couldn't copy the attachment !!!");
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_spec", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				System.err.println("couldn't copy the attachment content !!!");
				// remove the incomplete attachment
				Vector v_errorAttachmentIds = new Vector();
				v_errorAttachmentIds.add(Integer.valueOf(newAttachmentId));
				// Removes the attachment row created just above, whose content could not be
				// copied.
				ServiceLocator.getSqlDeleteQueries().deleteAttachments(v_errorAttachmentIds, srcTypeName);
				break;
				}
			}

	
		// insert form data
		int newDataId = ServiceLocator.getAttachmentManager().insertSpecificationContent (
																					""+newSpecId,
																					itemRef,
																					itemInfo,
																					itemCategory,
																					itemAuthor,
																					""+smartScore_Specific, ""+smartScore_Measurable, ""+smartScore_AttainableReal, ""+smartScore_Relevant, ""+smartScore_TimeTractable, ""+smartTotalGrade,
																					""+investScore_Independent, ""+investScore_Negotiable, ""+investScore_Valuable, ""+investScore_Estimable, ""+investScore_Small, ""+investScore_Testable, ""+investTotalGrade,
																					"1",	// version number
																					"0"		// status
																					);
		// Content is written with version "1" and status "0"; its id is then linked with "10"
		// through linkSpec, and either failing returns -1.
		if (newDataId<=0)
			return -1;


		// "fork" the data
		if(ServiceLocator.getAttachmentManager().linkSpec
																		(
																		""+newDataId,
																		"10"
																		)
																		<=0
			) return -1;


		// copy the data attributes and its values
		String xmlReq = ServiceLocator.getSelectEngine().getSpecificationAttributesByRemoteId("" + srcId);
		// Type code 5 matches the specification case in copyChildren.
		int status = initAttributes((short)5, xmlReq, ""+newDataId);		
		if (status<0)  return -1;			


		//
		// copy the links
		//
		if (copyLinks)
			{
			// - - - - - - - - /
			// get tests' Ids
			// - - - - - - - - /
			Vector vIds = new Vector();
			// The test lookup takes a vector with the source id as a string plus the session
			// timetag; unlike requirements and SUTs, there is no connector loop here.
			vIds.add(""+srcId);
			String xmlTests = ServiceLocator.getSelectEngine().getTestsBySpecificationIds
																										(
																										vIds,
																										""+ String.valueOf((Object) session.getAttribute("timetag_id"))
																										);
			// parse the xml
			Document xmlObjectServer = CXmlDocumentFactory.createXMLDoc(xmlTests);
			Vector superIds = new Vector();
			NodeList xmlObjectServerObjects = CXmlDocumentFactory.getNodeObjListFromXPath(xmlObjectServer, "list/object");
			for (int i=0; i<xmlObjectServerObjects.getLength(); i++)
				{
				// Each test id must parse as an integer.
				superIds.add(Integer.valueOf(Integer.parseInt(xmlObjectServerObjects.item(i).getAttributes().getNamedItem("id").getNodeValue())));
				}
			// When the source has no linked tests, both the link call and the status update are
			// skipped entirely.
			if (superIds.size()>0)
				{
				// add Ids
				int insertCount = ServiceLocator.getAttachmentManager().linkTestsToSpecification(
																								superIds,
																								""+newSpecId
																								);
				// A partial link count is logged, and the status update still runs, receiving true
				// whenever at least one link was inserted.
				if (insertCount != superIds.size() )
					{
					System.err.println("could not copy the links to the tests " + superIds);
					}
				// update status
				SpecificationStatusUtils.processSpecificationForm
																		(
																		newSpecId,
																		insertCount > 0,
																		(CLocalization)session.getAttribute("localization"),
																		""+String.valueOf((Object) session.getAttribute("timetag_id"))
																		);
				}
			}
		// - - - - - -


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Source-side change entry under code "5", recording the move from source to destination.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"5",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstParentFolderId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"5",
																	""+newSpecId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newSpecId) + " " + newName
																	);
		// Returns the new specification id after logging both change entries.
		return newSpecId;
		}


	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int copyTest(	HttpSession session,
								short srcType, int srcId, String srcName,
								short dstType, int dstParentFolderId,
								boolean renameIfNecessary,
								boolean copyLinks
								)
		{
		// Needed only for the attachment cleanup near the end of this method.
		String srcTypeName = ExportScope.getTypeName(srcType);

		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		// Keeps the source name unless the renaming lookup replaces it.
		String newName = srcName;
		
		// The free name is looked up among tests in the destination folder.
		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_test", "test_name", "folder_id", srcNameCropped, dstParentFolderId);

		Node xmlSrcForm = ServiceLocator.getSelectEngine().a_test_selectDataById
																				("" + srcId,
																				false,
																				(CLocalization) session.getAttribute("localization"),
																				""+String.valueOf((Object) session.getAttribute("timetag_id"))
																				);
		// Stops with -1 before any insert when the source test form cannot be read.
		if (xmlSrcForm==null)
			return -1;
			
		String itemStatus		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='10']/@value");
		String itemAutomation	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='2']/@value");
		String itemType			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='3']/@value");
		// The duration is converted from the form's duration text to milliseconds, and the number
		// is kept as a string for insertTest.
		String itemDuration		= "" + CCalendarUtils.durationStringToMillisTime(
												CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='6']/@value")
												);
		String itemUrl			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='7']/@value");
		String itemDom			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='11']/@value");
		String itemSubDom		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='13']/@value");

		// Two more value attributes of the form, passed together to insertTestContent.
		String itemWarningDelay = CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='30']/@value");
		String itemStatusDsc	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='31']/@value");
		
		
		// get the description
		Node xmlDescr = ServiceLocator.getSelectEngine().a_test_getDescriptionById
																				(
																				""+srcId,
																				false,
																				(CLocalization) session.getAttribute("localization"),
																				""+String.valueOf((Object) session.getAttribute("timetag_id"))
																				);
		// description's fields
		String itemDescHtmlCase	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlDescr, "formItem[@id='1']");
		String itemDescHtmlDesc	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlDescr, "formItem[@id='2']");

		// get assets ref and compose the author list
		String assetsRef = ServiceLocator.getSelectEngine().getAssetsRefById("" + srcId);
		// Author list, assets reference and development team are fetched by separate queries on
		// the source id rather than read from the form.
		String authorList = ServiceLocator.getSelectEngine().getAuthorListById("" + srcId);
		String developmentTeam = ServiceLocator.getSelectEngine().getDevelopmentTeamById("" + srcId);
			// An empty development team is replaced by the text "NULL" before being handed to
			// insertTest.
			if(developmentTeam.length()==0) {developmentTeam="NULL";}

		// insert the test in the database and get the id
		int newTestId = ServiceLocator.getAttachmentManager().insertTest
																					(
																					newName,
																					""+itemDuration,
																					authorList,
																					developmentTeam,
																					""+dstParentFolderId
																					);
		// The test row is created from name, duration, authors, team and destination folder; a
		// failure returns before any content is written.
		if (newTestId<=0)
			// insert fail
			return -1;


		// use this id to make an insertion in the table table_test_data
		int newDataId = ServiceLocator.getAttachmentManager().insertTestContent
																					(
																					""+newTestId,
																					itemStatus,
																					itemDom,
																					itemSubDom,
																					itemAutomation,
																					itemType,
																					itemDescHtmlDesc,
																					itemDescHtmlCase,
																					itemUrl,
																					assetsRef,
																					itemWarningDelay, itemStatusDsc,
																					"1"	// version number
																					);
		// The new content row carries version "1"; a failure here, or a non-positive result from
		// linkTest on it with "10", returns -1.
		if (newDataId<=0)
			return -1;


		// "fork" the data
		if(ServiceLocator.getAttachmentManager().linkTest
																		(
																		""+newDataId,
																		"10"
																		)
																		<=0
			) return -1;
			
		// copy the data attributes and its values
		String xmlAttributes = ServiceLocator.getSelectEngine().getTestAttributesByRemoteId("" + srcId);
		// Type code 6 matches the test case in copyChildren; a negative status from the attribute
		// copy aborts.
		int status = initAttributes((short)6, xmlAttributes, ""+newDataId);		
		if (status<0)  return -1;			

		// load the attribute ids depending on type
		String xmlSUT = ServiceLocator.getSelectEngine().a_sut_packForTest("" + srcId);
		// The SUT attribute XML for the source test is parsed, and its first child is the context
		// for the three typed reads below.
		Document xmlSutObj = CXmlDocumentFactory.createXMLDoc(xmlSUT);
		Node xmlSutObjNode = xmlSutObj.getFirstChild();
		// Only boolean, integer and string attributes are collected here; the other attribute
		// kinds in attributeTypes are not read from this XML.
		Hashtable hashBoolean	= readAttributesByType(xmlSutObjNode, "boolean");
		Hashtable hashInteger	= readAttributesByType(xmlSutObjNode, "integer");
		Hashtable hashString	= readAttributesByType(xmlSutObjNode, "string");

		// copy all
		int affectedRows = ServiceLocator.getAttachmentManager().addTestBooleanAttrs(hashBoolean, ""+newTestId);
		// Each typed insert reports -1 only on standard error; a failed attribute kind does not
		// stop the test copy.
		if (affectedRows == -1) System.err.println("could not copy boolean attributes " + hashBoolean);
		affectedRows = ServiceLocator.getAttachmentManager().addTestIntegerAttrs(hashInteger, ""+newTestId);
		if (affectedRows == -1) System.err.println("could not copy integer attributes " + hashInteger);
		affectedRows = ServiceLocator.getAttachmentManager().addTestStringAttrs(hashString, ""+newTestId);
		if (affectedRows == -1) System.err.println("could not copy string attributes " + hashString);



		//
		// copy the links
		//
		if (copyLinks)
			{
			// One vector with the source id as a string serves all lookups in this block.
			Vector idTb = new Vector();
			idTb.add(""+srcId);


 			// With the lifecycle flag on, the copy is linked only to specifications; otherwise
 			// only to requirements, once per connector.
 			if ( AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled() )
 				{
				String xmlSpecifications = ServiceLocator.getSelectEngine().getSpecificationsByTestIds
																									(
																									idTb
																									);
				// parse the xml
				Document xmlSpecServer = CXmlDocumentFactory.createXMLDoc(xmlSpecifications);
				Vector vSpecSuperIds = new Vector();
				NodeList xmlSpecServerObjects = CXmlDocumentFactory.getNodeObjListFromXPath(xmlSpecServer, "list/object");
				for (int i=0; i<xmlSpecServerObjects.getLength();i++)
					{
					// Each specification id must be numeric.
					vSpecSuperIds.add(Integer.valueOf(Integer.parseInt(xmlSpecServerObjects.item(i).getAttributes().getNamedItem("id").getNodeValue())));
					}
				if (vSpecSuperIds.size()>0)
					{
					// add Ids
					int insertCount = ServiceLocator.getAttachmentManager().linkSpecificationsToTest
																													(
																													vSpecSuperIds,
																													""+newTestId
																													);
					// A partial link is logged and the copy continues.
					if (insertCount != vSpecSuperIds.size() )
						{
						System.err.println("could not copy the links to the specifications " + vSpecSuperIds);
						}
					}
 				}
			else
				{
				// Requirement links are rebuilt connector by connector from 0 up to nbConnectors.
				for (int connector_id=0; connector_id<AppContext.requirementPropsAlt.nbConnectors; connector_id++)
					{
					String xmlRequirements = ServiceLocator.getSelectEngine().getRequirementsByTestIds(
																											connector_id,
																											idTb
																											);
					// parse the xml
					Document xmlReqServer = CXmlDocumentFactory.createXMLDoc(xmlRequirements);
					Vector vReqSuperIds = new Vector();
					NodeList xmlReqServerObjects = CXmlDocumentFactory.getNodeObjListFromXPath(xmlReqServer, "list/object");
					for (int i=0; i<xmlReqServerObjects.getLength();i++)
						{
						vReqSuperIds.add(Integer.valueOf(Integer.parseInt(xmlReqServerObjects.item(i).getAttributes().getNamedItem("id").getNodeValue())));
						}
					if (vReqSuperIds.size()>0)
						{
						// add Ids
						int insertCount = ServiceLocator.getAttachmentManager().linkRequirementsToTest
																										(
																										connector_id,
																										vReqSuperIds,
																										""+newTestId
																										);
						// A shortfall is only reported; no status update follows for tests.
						if (insertCount != vReqSuperIds.size() )
							{
							System.err.println("could not copy the links to the requirements " + vReqSuperIds);
							}
						}
					}
 				}
			}
		// - - - - - -


		// copy the attachments
		String xmlAttachments = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_test", "test", "" + srcId);
		// In this method attachments are copied after links, and before the change log and test
		// cases below.
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlAttachments).getFirstChild(),
													"object");
		// Same per-attachment routine as the other items: row copy, then content copy, stopping at
		// the first failure.
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );
			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_test",
																									"test_id",
																									"" + newTestId,
																									"" + attachmentId
																									);
			if (newAttachmentId<=0)
				{
				System.err.println("couldn't copy the attachment !!!");
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_test", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				System.err.println("couldn't copy the attachment content !!!");
				// remove the incomplete attachment
				Vector v_errorAttachmentIds = new Vector();
				v_errorAttachmentIds.add(Integer.valueOf(newAttachmentId));
				ServiceLocator.getSqlDeleteQueries().deleteAttachments(v_errorAttachmentIds, srcTypeName);
				break;
				}
			}


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// The test's change entries are written before its test cases are copied, so they are
		// already recorded even if a test case copy later returns -1.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"6",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstParentFolderId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"6",
																	""+newTestId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newTestId) + " " + newName
																	);


		//
		// now copy/paste the testcases inside this test
		//
		String xmlScripts = ServiceLocator.getSelectEngine().getActionsByTestIds
																(
																""+srcId
																);
		// The returned script XML is placed between ObjectXml's root tags before parsing, and the
		// testcase objects are then selected with object/object[@type='testcase'].
		Document xmlScriptsObj = CXmlDocumentFactory.createXMLDoc( ObjectXml.rootOpenTag() + xmlScripts + ObjectXml.rootCloseTag());
		String inputDataIndex;
		String sourceDataIndex;
		// regular usual testcases
		String srcCaseName_temp;
		// source data index -> data index of the copy
		HashMap hm_Src_Dft_data			= new HashMap();
		// Maps each source content index, taken from dataIdOrRCaseId, to the content index of its
		// copy, so test cases that share content in the source also share it in the copy.
		NodeList xmlTestcases = CXmlDocumentFactory.getNodeObjListFromXPath(xmlScriptsObj, "object/object[@type='testcase']");
		for (int i=0; i<xmlTestcases.getLength();i++)
			{
			// pick the attributes
			NamedNodeMap nnm = xmlTestcases.item(i).getAttributes();
			inputDataIndex		= nnm.getNamedItem("id").getNodeValue();
			srcCaseName_temp	= nnm.getNamedItem("name").getNodeValue();
			sourceDataIndex		= nnm.getNamedItem("dataIdOrRCaseId").getNodeValue();

			// First test case with a given content index: its content is duplicated. Example:
			// cases A and B both carry index "42"; A creates new content and stores "42" mapped to
			// the copy's index, then B is only linked to it.
			if (!hm_Src_Dft_data.containsKey(sourceDataIndex))
				{
				// copy the testcase with its content
				int newIndex = copyTestCaseContent(
									session,
									newTestId,
									(short) 7,
									Integer.parseInt(inputDataIndex),
									srcCaseName_temp,
									null,
									renameIfNecessary,
									true
									);
				// copyTestCaseContent is called with type 7, a null content index and isTestCopy
				// true, so the case keeps its name and reference.
				if (newIndex<0)  return -1;
				
				// store the source data index as key and the destination data index as value
				hm_Src_Dft_data.put(sourceDataIndex, ServiceLocator.getSelectEngine().getTestCaseDataIndexByIndex("" + newIndex));
				}
			else
				{
				// link the testcase to the already copied content
				String existingDataIndex = (String) hm_Src_Dft_data.get(sourceDataIndex);
				// Later test cases pass the stored index, which makes copyTestCaseContent link the
				// new case to the existing copy instead of creating content.
				if (copyTestCaseContent(
											session,
											newTestId,
											(short) 7,
											Integer.parseInt(inputDataIndex),
											srcCaseName_temp,
											existingDataIndex,
											renameIfNecessary,
											true
											) < 0)  return -1;
				}
			}


		// reusable test cases
		String xmlReusTestcases = ServiceLocator.getSelectEngine().getReusableTestCasesByTestId
																(
																""+srcId
																);
		// Reusable test cases are read separately and wrapped between the same root tags before
		// the XPath is applied.
		NodeList xmlReusableTestcases = CXmlDocumentFactory.getNodeObjListFromXPath(
																	CXmlDocumentFactory.createXMLDoc (
																									ObjectXml.rootOpenTag() +
																									xmlReusTestcases +
																									ObjectXml.rootCloseTag()
																									),
																									"object/object[@type='testcase']"
																									);
		// Each reusable case is linked to the same reusable content the source used, through
		// linkTestCaseToContent; the content itself is not duplicated.
		for (int i=0; i<xmlReusableTestcases.getLength();i++)
			{
			// pick the attributes
			NamedNodeMap nnm = xmlReusableTestcases.item(i).getAttributes();
			inputDataIndex		= nnm.getNamedItem("id").getNodeValue();
			srcCaseName_temp	= nnm.getNamedItem("name").getNodeValue();
			sourceDataIndex		= nnm.getNamedItem("dataIdOrRCaseId").getNodeValue();

			// link reusable case
			if (linkTestCaseToContent
													(
													session,
													newTestId,
													(short) 7,
													Integer.parseInt(inputDataIndex),
													srcCaseName_temp,
													sourceDataIndex
													) < 0)
				// insert fail
				return -1;
			}

		// Returned only when every test case and reusable link succeeded; any failure in those
		// loops returned -1 with the test already created.
		return newTestId;
		}



	/**
	 * Copies a single test case into an existing test; it always goes through copyTestCaseContent
	 * with new content and isTestCopy false.
	 */
	public static int copyTestCase(HttpSession session,
												int dstTestId,
												short srcType, int srcId, String srcName,
												boolean renameIfNecessary
												)
		{
		// Passing isTestCopy false makes copyTestCaseContent compute a reference from the
		// destination test and apply renaming when asked.
		return
		copyTestCaseContent
										(
										session,
										dstTestId, // parent test id
										srcType,
									 	srcId,
										srcName,
										null,
										renameIfNecessary,
										false
										);
		}
	// - - - - - - - - - - - - - - -
	public static int copyTestCaseContent(HttpSession session,
												int dstTestId,
												short srcType, int srcId, String srcName,
												String itemDataToDuplicate,
												boolean renameIfNecessary,
												boolean isTestCopy
												)
		{
		// Copies test case srcId into test dstTestId: the case row, attribute values and
		// attachments, then either new content (itemDataToDuplicate null) or a link to the
		// existing content row itemDataToDuplicate. Refreshes the test's coverage and logs the
		// copy. Returns the new case id or -1. Localization comes from AppContext, not from
		// the session.
		Node xmlSrcForm = ServiceLocator.getSelectEngine().a_case_selectBasicInfoById
																					("" + srcId,
																					false,
																					AppContext.localization,
																					"10"
																					);
		// The basic info is read with AppContext's localization and the literal "10"; a null
		// result returns -1 before any insert.
		if (xmlSrcForm==null)
			return -1;
			
		String itemTestcaseRef		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='1']/@value");
		String itemTestcasePlan		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='3']/@value");
		String itemTestcaseResp		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='8']/@value");

		// The category list is the text of form item 6's first child; a null text value becomes
		// the empty string so the content insert never receives null from here.
		String itemCategoryList		= CXmlDocumentFactory.getNodeFromXPath(xmlSrcForm, "formItem[@id='6']").getFirstChild().getNodeValue();
			if (itemCategoryList == null)  itemCategoryList = "";
		String itemCategory			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='7']/@value");

		String newName;
		String caseRef;
		// The isTestCopy flag decides both the name and the reference of the new case.
		if (isTestCopy)
			{
			// keep the same name and reference if the whole test is copied
			newName = srcName;
			caseRef = itemTestcaseRef;
			}
		else
			{
			// make sure the name is not too long
			String srcNameCropped = CTextUtils.left(srcName, 113);
			// Renaming looks for a free name among the cases of the destination test; without it
			// the uncropped source name is reused.
			newName = renameIfNecessary
						? DefectQueryBuilder.getFirstAvailableName("table_case", "testcase_name", "test_id", srcNameCropped, dstTestId)
						: srcName;
			// A single-case copy gets a fresh reference from the destination test rather than the
			// source's reference.
			caseRef = ServiceLocator.getSelectEngine().getNewTestCaseReferenceByTestId("" + dstTestId);
			}

		int newCaseId = ServiceLocator.getAttachmentManager().insertTestCase
											(
											caseRef,
											newName,
											itemTestcasePlan,
											itemTestcaseResp,
									 		"" + dstTestId
											);
		// The case row insert failing returns -1 before any attribute is written.
		if (newCaseId<=0)
			return -1;


		// load the attribute ids depending on type
		Node xmlAttrNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().a_sut_cartesianProductWithTestcaseAndDefault("" + srcId)).getFirstChild();

		// update boolean
		NodeList xmlBooleanAttr = CXmlDocumentFactory.getNodeObjListFromXPath(xmlAttrNode, "//object[@typeAttr='boolean']");
		// Keys are attribute ids parsed as integers, values the raw value text; a repeated id
		// keeps the last value read. Because the XPath starts with //, matching objects are
		// searched from the document root, not only under the context node.
		Hashtable nodeList = new Hashtable();
		for (int i=0; i<xmlBooleanAttr.getLength(); i++)
			{
			Node oneNode = xmlBooleanAttr.item(i);
			String inputDataName = oneNode.getAttributes().getNamedItem("id").getNodeValue();
			String value = oneNode.getAttributes().getNamedItem("value").getNodeValue();
			// Both id and value attributes must be present and id must be numeric, or this throws.
			nodeList.put(Integer.parseInt(inputDataName), value);
			}
		// A negative result from any of the three typed inserts aborts the case copy.
		if (ServiceLocator.getAttachmentManager().addCaseBooleanParams(nodeList, ""+newCaseId) < 0)  return -1;

		// update integer
		NodeList xmlIntegerAttr = CXmlDocumentFactory.getNodeObjListFromXPath(xmlAttrNode, "//object[@typeAttr='integer']");
		nodeList = new Hashtable();
		for (int i=0; i<xmlIntegerAttr.getLength(); i++)
			{
			Node oneNode = xmlIntegerAttr.item(i);
			String inputDataName = oneNode.getAttributes().getNamedItem("id").getNodeValue();
			String value = oneNode.getAttributes().getNamedItem("value").getNodeValue();
			nodeList.put(Integer.parseInt(inputDataName), value);
			}
		if (ServiceLocator.getAttachmentManager().addCaseIntegerParams(nodeList, ""+newCaseId) < 0)  return -1;

		// update string
		NodeList xmlStringAttr = CXmlDocumentFactory.getNodeObjListFromXPath(xmlAttrNode, "//object[@typeAttr='string']");
		nodeList = new Hashtable();
		for (int i=0; i<xmlStringAttr.getLength(); i++)
			{
			Node oneNode = xmlStringAttr.item(i);
			String inputDataName = oneNode.getAttributes().getNamedItem("id").getNodeValue();
			// Only string values are unescaped before storage; boolean and integer values are
			// stored as read.
			String value = CTextUtils.unescapeAttributeString(oneNode.getAttributes().getNamedItem("value").getNodeValue());
			nodeList.put(Integer.parseInt(inputDataName), value);
			}
		if (ServiceLocator.getAttachmentManager().addCaseStringParams(nodeList, ""+newCaseId) < 0)  return -1;


		// copy the attachments
		String xmlStr = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_case", "case", "" + srcId);
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlStr).getFirstChild(),
													"object");
		// Attachment failures here are traced through CTraceUtils and stop the loop, and no
		// cleanup call is made in either branch.
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );

			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_case",
																									"case_id",
																									"" + newCaseId,
																									"" + attachmentId
																									);
			// The row copy failed, so the remaining attachments are skipped while the case copy
			// continues.
			if (newAttachmentId<=0)
				{
				CTraceUtils.trace(	(short)1,
									AppContext.logLevel,
									true,
									"#cat ses thread#  ",
									"couldn't copy the attachment !!!"
									);
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_case", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				CTraceUtils.trace(	(short)1,
									AppContext.logLevel,
									true,
									"#cat ses thread#  ",
									"couldn't copy the attachment content !!!"
									);
				break;
				}
			}


		// insert the case data, or link to existing data
		if (itemDataToDuplicate==null)
			{
			// New content is created by copying the source actions and editor type into
			// table_case_data with version "1".
			CTraceUtils.trace(	(short)1,
								AppContext.logLevel,
								true,
								"#cat ses thread#  ",
								"creating testcase content..."
								);
			String xmlStrAction = ServiceLocator.getSelectEngine().a_cae_selectActionsById
																													(
																													 srcId+""
																													);
			String lang = ServiceLocator.getSelectEngine().a_case_getEditorTypeById
																										(
																										srcId+"",
																										""+String.valueOf((Object) session.getAttribute("timetag_id"))
																										);
			// The editor type lookup uses the session timetag, while the actions lookup uses only
			// the source id.
			int idsInsertedData = ServiceLocator.getAttachmentManager().insertTestCaseContent
																								(
																								"table_case_data",
																								xmlStrAction,
																								itemCategoryList,
																								itemCategory,
																								lang,
																								"1"
																								);
			// Content creation is followed by three dependent steps: attaching it to the new case,
			// linking it with "10", and copying the source content's attributes; any failure
			// returns -1.
			if (idsInsertedData<=0)
				// insert fail
				return -1;

			// link the case to its data
			if (ServiceLocator.getAttachmentManager().affectTestCaseContent
																						(
																						newCaseId+"",
																						idsInsertedData+""
																						) < 0)  return -1;			


			// update the version link
			if(ServiceLocator.getAttachmentManager().linkCase
																						(
																						""+idsInsertedData,
																						"10"
																						)
																						<=0
																						) return -1;


			// copy the attributes' values
			String srcDataId = ServiceLocator.getSelectEngine().getTestCaseDataIndexByIndex("" + srcId);
			// The source content index is looked up from the source case id, and type code 7 is
			// used for the attribute copy.
			if (initAttributes((short)7, srcDataId, ""+idsInsertedData) < 0)  return -1;			
			}
		else
			{
			// Reached when a content index was supplied, typically from copyTest's map; only the
			// case-to-content link is written, so actions and content attributes stay shared.
			CTraceUtils.trace(	(short)1,
								AppContext.logLevel,
								true,
								"#cat ses thread#  ",
								"only linking newly created testcase with already existing testcase content..."
								);
			// link to existing data
			if (ServiceLocator.getAttachmentManager().affectTestCaseContent
																						(
																						newCaseId+"",
																						""+itemDataToDuplicate
																						) < 0)  return -1;
			}


		// update coverage
		CoverageMath.updateCoverage("" + dstTestId); // parent test id


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Coverage of the parent test has been refreshed just above, after the case and its
		// content exist; the log entry then points from the source case to the destination test,
		// described with type 6.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"7",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem((short) 6, dstTestId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"7",
																	""+newCaseId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newCaseId) + " " + newName
																	);

		// The id of the new case row, which copyTest passes to getTestCaseDataIndexByIndex to find
		// the content it should reuse.
		return newCaseId;
		}


	/**
	 * Copies a reusable test case into a folder, always creating new content in table_rcase_data
	 * rather than sharing the source's.
	 */
	public static int copyReusableTestCase(HttpSession session,
												int dstFolderId,
												short srcType, int srcId, String srcName,
												boolean renameIfNecessary
												)
		{
		// Read with AppContext's localization and "10"; the fields below are taken straight from
		// the returned node.
		Node xmlSrcForm = ServiceLocator.getSelectEngine().g_rcase_selectDataById
																				("" + srcId,
																				false,
																				AppContext.localization,
																				"10"
																				);
		String itemTestcaseRef		= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='3']/@value");
		String itemTestcaseSources	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='8']/@value");

		// As in copyTestCaseContent, a null category text becomes the empty string.
		String itemCategoryList		= CXmlDocumentFactory.getNodeFromXPath(xmlSrcForm, "formItem[@id='6']").getFirstChild().getNodeValue();
			if (itemCategoryList == null)  itemCategoryList = "";
		String itemCategory			= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='7']/@value");

		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		String newName = srcName;

		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_rcase", "rcase_name", "folder_id", srcNameCropped, dstFolderId);

		// The row is inserted with the final name plus reference and sources from the form; a
		// non-positive id returns -1.
		int itemRef = ServiceLocator.getAttachmentManager().insertReusableTestCase
																				(
																				""+dstFolderId,
																				newName,
																				itemTestcaseRef,
																				itemTestcaseSources
																				);
		if (itemRef<=0)
			// insert fail
			return -1;


		CTraceUtils.trace(	(short)1,
							AppContext.logLevel,
							true,
							"#cat ses thread#  ",
							"creating reusable testcase content..."
							);

		String xmlStrAction = ServiceLocator.getSelectEngine().a_case_getActionsById
																					(
																					 srcId+""
																					);
		String lang = ServiceLocator.getSelectEngine().l_rcase_getEditorTypeById
																										(
																										srcId+"",
																										"10"
																										);
		// Actions and editor type of the source become the new content row with version "1".
		int idsInsertedData = ServiceLocator.getAttachmentManager().insertTestCaseContent
																								(
																								"table_rcase_data",
																								xmlStrAction,
																								itemCategoryList,
																								itemCategory,
																								lang,
																								"1"
																								);
		// Three checks follow: content insert, attaching content to the reusable case, and linking
		// with "10"; each returns -1 on failure.
		if (idsInsertedData<=0)
			// insert fail
			return -1;


		// link the reusable case to its data
		if (ServiceLocator.getAttachmentManager().affectReusableTestCaseContent
																					(
																					itemRef+"",
																					idsInsertedData+""
																					) < 0)  return -1;			


		// update the version link
		if(ServiceLocator.getAttachmentManager().linkRcase
																					(
																					""+idsInsertedData,
																					"10"
																					)
																					<=0
																					) return -1;


		// copy the attributes' values
		int status = initAttributesWithOptions
																(
																(short) 7,
																ServiceLocator.getSelectEngine().getReusableTestCaseDataIndexByIndex("" + srcId),	// source data id
																""+idsInsertedData,	// destination data id
																true,	// default
																true	// override
																);
		// Unlike the other item copies, both options are true here, so defaults are fetched and
		// existing values updated; a negative status aborts.
		if (status<0)  return -1;			
		// - - - - - - -



		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Change entries for reusable cases use code "38", and the destination is described as
		// type 3 with the folder id.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"38",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem((short) 3, dstFolderId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"38",
																	""+itemRef,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, itemRef) + " " + newName
																	);

		// Returns the id of the new reusable case row, named itemRef here.
		return itemRef;
		}







	// reusable test cases
	public static int linkTestCaseToContent(
												HttpSession session,
												int dstTestId,
												short srcType, int srcId, String srcName,
												String dupRcaseId
												)
		{
		// Reads the case form in the context of the reusable content dupRcaseId, with AppContext's
		// localization and "10".
		Node xmlSrcForm = ServiceLocator.getSelectEngine().a_case_selectBasicInfoByIdAndDataId
																				("" + srcId,
																				dupRcaseId,
																				false,
																				AppContext.localization,
																				"10"
																				);
		String itemTestcaseRef				= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='1']/@value");
		String itemTestcasePlan				= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='3']/@value");
		String itemTestcaseCollateralEffect	= CXmlDocumentFactory.getNodeStringValueFromXPath(xmlSrcForm, "formItem[@id='8']/@value");

		// insert the test case linked to the reusable one
		int newSrcId = ServiceLocator.getAttachmentManager().insertLinkedTestCase
																					(
																					itemTestcaseRef,
																					srcName,
																					itemTestcasePlan,
																					itemTestcaseCollateralEffect,
																					dstTestId+"",
																					dupRcaseId+""
																					);
		// The linked case row references dupRcaseId and keeps the source name exactly, with no
		// renaming; a failed insert returns -1.
		if (newSrcId<=0)
			// insert fail
			return -1;

		// Holds the result of each typed attribute insert in turn; each is checked immediately
		// after it is set.
		int status = -1;

		// load the attribute ids depending on type
		Node xmlAttrNode = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().a_sut_cartesianProductWithTestcaseAndDefault("" + srcId)).getFirstChild();
		// Attribute values come from the same cartesian-product query as in copyTestCaseContent,
		// searched from the document root.
		NodeList xmlBooleanAttr = CXmlDocumentFactory.getNodeObjListFromXPath(xmlAttrNode, "//object[@typeAttr='boolean']");
	
		// update boolean
		Hashtable nodeList = new Hashtable();
		for (int i=0; i<xmlBooleanAttr.getLength(); i++)
			{
			Node oneNode = xmlBooleanAttr.item(i);
			String inputDataName = oneNode.getAttributes().getNamedItem("id").getNodeValue();
			String value = oneNode.getAttributes().getNamedItem("value").getNodeValue();
			nodeList.put(Integer.parseInt(inputDataName), value);
			}
		// Boolean values are stored as read, keyed by integer id; a repeated id keeps the last
		// value.
		status = ServiceLocator.getAttachmentManager().addCaseBooleanParams
																								(
																								nodeList,
																								""+newSrcId
																								);
		if (status < 0)  return -1;			


		// update integer
		NodeList xmlIntegerAttr = CXmlDocumentFactory.getNodeObjListFromXPath(xmlAttrNode, "//object[@typeAttr='integer']");
		nodeList = new Hashtable();
		for (int i=0; i<xmlIntegerAttr.getLength(); i++)
			{
			Node oneNode = xmlIntegerAttr.item(i);
			String inputDataName = oneNode.getAttributes().getNamedItem("id").getNodeValue();
			String value = oneNode.getAttributes().getNamedItem("value").getNodeValue();
			nodeList.put(Integer.parseInt(inputDataName), value);
			}
		status = ServiceLocator.getAttachmentManager().addCaseIntegerParams
																							(
																							nodeList,
																							""+newSrcId
																							);
		if (status < 0)  return -1;			


		// update string
		NodeList xmlStringAttr = CXmlDocumentFactory.getNodeObjListFromXPath(xmlAttrNode, "//object[@typeAttr='string']");
		nodeList = new Hashtable();
		for (int i=0; i<xmlStringAttr.getLength(); i++)
			{
			Node oneNode = xmlStringAttr.item(i);
			String inputDataName = oneNode.getAttributes().getNamedItem("id").getNodeValue();
			// String values are unescaped before they are stored, matching the other typed copies.
			String value = CTextUtils.unescapeAttributeString(oneNode.getAttributes().getNamedItem("value").getNodeValue());
			nodeList.put(Integer.parseInt(inputDataName), value);
			}
		status = ServiceLocator.getAttachmentManager().addCaseStringParams
																							(
																							nodeList,
																							""+newSrcId
																							);
		if (status < 0)  return -1;			

		// copy the attachments
		String xmlStr = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_case", "case", "" + srcId);
		// Attachments of the source case are copied onto the linked case; a failure is traced and
		// ends the loop without cleanup or failing the method.
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlStr).getFirstChild(),
													"object");
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );

			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_case",
																									"case_id",
																									"" + newSrcId,
																									"" + attachmentId
																									);
			if (newAttachmentId<=0)
				{
				CTraceUtils.trace(	(short)1,
									AppContext.logLevel,
									true,
									"#cat ses thread#  ",
									"couldn't copy the attachment !!!"
									);
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_case", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				CTraceUtils.trace(	(short)1,
									AppContext.logLevel,
									true,
									"#cat ses thread#  ",
									"couldn't copy the attachment content !!!"
									);
				break;
				}
			}


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"7",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem((short) 6, dstTestId)
																	);
		// The new-side entry names the linked case with srcName, since no other name was chosen.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"7",
																	""+newSrcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newSrcId) + " " + srcName
																	);

		// Returns the new linked case id; copyTest treats a negative value as failure of the whole
		// test copy.
		return newSrcId;
		}




	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int copyCampaign(HttpSession session,
												short srcType, int srcId, String srcName,
												short dstType, int campDstFoldId,
												Vector idTB,
												boolean renameIfNecessary
												)
		{
		// make sure the campaign name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		// The name stays as given unless renaming is requested for the destination folder.
		String newName = srcName;

		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_camp", "campaign_name", "folder_id", srcNameCropped, campDstFoldId);


		// get the source campaign form
		Document xmlDoc = CXmlDocumentFactory.createXMLDoc(
																ServiceLocator.getSelectEngine().a_camp_selectDataById
																															("" + srcId,
																															false,
																															(CLocalization) session.getAttribute("localization")
																															)
																									);
		// A missing first child in the parsed campaign XML means the source could not be read, and
		// -1 is returned before any insert.
		Node node = xmlDoc.getFirstChild();
		if (node==null)
			return -1;

		// The campaign data index is read as the text of form item 2 and passed unchanged to
		// insertCampaign.
		String campaignDataIndex = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "formItem[@id='2']");


		// get the information of the campaign source id
		String details = ServiceLocator.getSelectEngine().a_camp_getDetailsById
																							("" + srcId);

		// insert the campaign info in database
		int newCampId = ServiceLocator.getAttachmentManager().insertCampaign
																								(
																								newName,
																								"" + campDstFoldId,
																								campaignDataIndex,
																								details
																								);
		// On a failed insert the error is traced and -1 returned; no tests are linked.
		if (newCampId<=0)
			{
			CTraceUtils.trace(	(short)1,
								AppContext.logLevel,
								true,
								"[panel crt camp]  ",
								"couldn't insert campaign !!!"
								);
			return -1;
			}
		// An empty idTB skips linking and still counts as success.
		if (idTB.size()>0)
			{
			// link the selected tests to the campaign
			int insertedCount = ServiceLocator.getAttachmentManager().insertCampaignTests
																										(
																										idTB,
																										""+newCampId
																										);
			// Any difference between linked and requested tests returns -1 at this point, after
			// the campaign row was inserted. Example: five ids passed and four inserted is traced
			// as "4 - should be 5".
			if (insertedCount != idTB.size() )
				{
				CTraceUtils.trace(	(short)1,
									AppContext.logLevel,
									true,
									"[panel crt camp]  ",
									"number of inserted rows: " + insertedCount + " - should be " + idTB.size() + " !!!"
									);
				return -1;
				}
			}

		
		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Campaign change entries use code "8"; they are written only when the optional test
		// linking succeeded.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"8",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, campDstFoldId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"8",
																	""+newCampId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, newCampId) + " " + newName
																	);

		// The new campaign id, also what copyChildren checks against zero.
		return newCampId;
		}




	/* Prerequisites:
	 * 	* the parent campaign exists
	 */
	public static int copyCampaignSession(HttpSession session,
												short srcType, int srcId, String srcName,
												short dstType, int dstId, // campaign id
												boolean dpNewSeImb, // duplicate for new session imbrication
												Vector idTB_ro_to_retain
												)
		{
		// String form of the source session id, reused by the agent and result lookups below.
		String srcIdStr = "" + srcId;
		String campaignIdStr = "" + dstId;

		// get a name for the duplicated session
		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		String newName = srcName;

		// Here the duplicate flag also decides renaming; the free name is sought among sessions of
		// the destination campaign.
		if (dpNewSeImb)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_sess", "campaign_session_name", "campaign_id", srcNameCropped, dstId);


		//
		// Hashtable for the session table
		//
		Hashtable hashSessionTable = new Hashtable();		
		// Values in this table are SQL literals: the name is escaped and wrapped in single quotes,
		// "NULL" and "''" are written verbatim, and numbers are bare, so any new entry must
		// already be valid SQL text.
		hashSessionTable.put("campaign_session_name", "'"+CTextUtils.escapeStringForDatabase(newName)+"'");
		hashSessionTable.put("campaign_session_status", "1");
		hashSessionTable.put("campaign_session_startDate", "NULL");
		hashSessionTable.put("campaign_session_stopDate", "NULL");
		hashSessionTable.put("introduction", "''");
		hashSessionTable.put("conclusion", "''");
		hashSessionTable.put("context", "''");
		hashSessionTable.put("locked", "0");
		// These overrides go to copyCampaignSession together with the source id.
		hashSessionTable.put("status", "10");
	
		// insert a new session in the table session
		int insertedSessionId = ServiceLocator.getAttachmentManager().copyCampaignSession
																								(
																								srcId,
																								hashSessionTable
																								);
		// A non-positive new id stops the copy before agents are touched.
		if (insertedSessionId<=0)
			return -1;

		// Two tables keyed by agent id, one for the instance count and one for the synchronization
		// flag, plus agentsTB listing the agents in the order read.
		Hashtable agentNbInstancesHashtable = new Hashtable();
		Hashtable agentSynchronizationHashtable = new Hashtable();
		Vector agentsTB = new Vector();

		// get the number of instances and synchronization for each agent linked to the campaign session
		String xmlStr = ServiceLocator.getSelectEngine().a_table_link_agent_multiplicity_selectInfoBySessionId
																															(
																															 srcIdStr
																															);
		Document xmlDoc0 = CXmlDocumentFactory.createXMLDoc(xmlStr);

		// parse the result
		NodeList nodes1 = CXmlDocumentFactory.getNodeObjListFromXPath(xmlDoc0, "/list/object");

		// Each list/object element must carry numeric id, nbInstances and synchronization
		// attributes, or parsing throws; a repeated agent id keeps its last values in the tables
		// but appears twice in agentsTB.
		for(int i=0; i<nodes1.getLength(); i++)
			{
			String agentIdStr = nodes1.item(i).getAttributes().getNamedItem("id").getNodeValue();
			int agentId = Integer.parseInt(agentIdStr);
			String agentNbInstancesStr = nodes1.item(i).getAttributes().getNamedItem("nbInstances").getNodeValue();
			int agentNbInstances = Integer.parseInt(agentNbInstancesStr);
			String agentSynchronizationStr = nodes1.item(i).getAttributes().getNamedItem("synchronization").getNodeValue();
			short agentSynchronization = Short.parseShort(agentSynchronizationStr);

			// store them
			agentNbInstancesHashtable.put(agentId, agentNbInstances);
			agentSynchronizationHashtable.put(agentId, agentSynchronization);
			agentsTB.add(Integer.valueOf(agentId));
			}
		// With no agent on the source, the default agent from the session is used with one
		// instance and synchronization 0, which keeps agentsTB non-empty for the agentsTB.get(0)
		// call below.
		if (agentNbInstancesHashtable.size() == 0)
			{
			// no instance linked to the session: use the default agent
			int agentId = com.zenrano.xapiserver.CampaignSessionApi.getDefaultAgentId(session);
			agentNbInstancesHashtable.put(agentId, 1);
			agentSynchronizationHashtable.put(agentId, (short)0);
			agentsTB.add(Integer.valueOf(agentId));
			}
		// - - - - - - - -
		
		// insert agents and instances
		CTraceUtils.trace(	(short)3,
							AppContext.logLevel,
							true,
							"[panel cpy sess]  ",
							"- - - - - - - - - - - - - - agents: " + agentsTB
							);
		// Both tables are echoed to standard error before being written.
		System.err.println("- - -  agentNbInstancesHashtable       = " + agentNbInstancesHashtable);
		System.err.println("- - -  agentSynchronizationHashtable   = " + agentSynchronizationHashtable);
		// The two false flags are passed through unchanged; a negative status returns -1.
		int status = ServiceLocator.getAttachmentManager().replaceCampaignSessionAgents
																					(
																					insertedSessionId+"",
																					agentNbInstancesHashtable,
																					agentSynchronizationHashtable,
																					false,
																					false
																					);
		if (status<0)
			return -1;


		// add links to the middleware components that can run the session 
		status = ServiceLocator.getAttachmentManager().copySessionAgents
																						(
																						srcId,
																						insertedSessionId
																						);
		// The copied agent links are checked separately; a negative result returns -1.
		if (status<0)
			return -1;


		//
		// link the selected test cases to the new session 
		//

		// get categories
		String categories = ServiceLocator.getSelectEngine().getCampaignCategoriesXml(campaignIdStr);
		// Categories of the destination campaign, not of the source session, are loaded here.
		Document xmlDocCategory = CXmlDocumentFactory.createXMLDoc(categories);

		// loop on the testcase_categories
		NodeList testcaseCategories = CXmlDocumentFactory.getNodeObjListFromXPath(xmlDocCategory, "//object");
		// Every object element becomes an AgentDescriptor built from its numeric id, name and
		// jarName attributes.
		Vector testcaseCategoriesList = new Vector();
		for (int i=0; i<testcaseCategories.getLength(); i++)
			{
			Node testcaseCat = testcaseCategories.item(i);
			int catId = Integer.parseInt(testcaseCat.getAttributes().getNamedItem("id").getNodeValue());
			String catName = testcaseCat.getAttributes().getNamedItem("name").getNodeValue();
			String catJar = testcaseCat.getAttributes().getNamedItem("jarName").getNodeValue();

			testcaseCategoriesList.add(new AgentDescriptor
													(
													catId,
													catName,
													catJar
													));
			}


		// and result types
		Vector additionalResultList = new Vector(); // ids
		System.err.println("- - - - insertedSessionId: " + insertedSessionId);
		System.err.println("- - - - categories: " + testcaseCategoriesList);

		// Stays an empty map unless result ids to retain were passed in.
		HashMap hmTestCaseResult_ro_to_retain = new HashMap();

		// With an empty idTB_ro_to_retain the lookup is skipped, which later selects the default
		// preset path.
		if (idTB_ro_to_retain.size()>0)
			{
			// there are result options to retain
			CTraceUtils.trace(
							(short)3,
							AppContext.logLevel,
							true,
							"[panel cpy sess]  ",
							"restoring results " + idTB_ro_to_retain
							);
			// The lookup returns a map built from the source session and the retained result ids;
			// only its size is tested here.
			hmTestCaseResult_ro_to_retain = ServiceLocator.getSelectEngine().a_table_case_result_selectTestCaseIdAndIdsByResultIds
																													(
																													srcIdStr,
																													idTB_ro_to_retain
																													);
			}
		// The target instance comes from the first agent in agentsTB and the new session; its text
		// must parse as an integer or this throws.
		CTraceUtils.trace(
						(short)3,
						AppContext.logLevel,
						true,
						"[panel cpy sess]  ",
						"- - - - - - - - - - - - - - testcase-results: " + hmTestCaseResult_ro_to_retain
						);


		// get the target instance id
		int instanceId = Integer.parseInt(ServiceLocator.getSelectEngine().f_table_test_session_getInstanceIdByCategoryFilterAndSession
																																	(
																																	""+agentsTB.get(0),
																																	""+insertedSessionId
																																	)
																																	);
		// Results are restored only when the map is non-empty and the instance id is positive;
		// otherwise default results are preset instead.
		CTraceUtils.trace(
							(short)3,
							AppContext.logLevel,
							true,
							"[panel cpy sess]  ",
							"- - - - - - - - - - - - - - target instance Id: " + instanceId
							);

		// The same two conditions guard copyTestDefects after the preset, so defects are copied
		// only on the retained-results path and a negative status there returns -1.
		if ((hmTestCaseResult_ro_to_retain.size()>0) && (instanceId>0))
			{
			// there are result options to retain
			CTraceUtils.trace(
							(short)3,
							AppContext.logLevel,
							true,
							"[panel cpy sess]  ",
							"- - - - - - - - - - - - - - presetting results based on results to retain..."
							);
			TestResultPresetter.presetResults
																				(
																				insertedSessionId,
																				testcaseCategoriesList,
																				additionalResultList,
																				agentsTB,
																				ResultDefaults.DEFAULT,
																				hmTestCaseResult_ro_to_retain,
																				instanceId
																				);
			}
		else
			{
			CTraceUtils.trace(
							(short)3,
							AppContext.logLevel,
							true,
							"[panel cpy sess]  ",
							"- - - - - - - - - - - - - - presetting default results..."
							);
			// The default path uses only the session, categories, the empty additional result list
			// and the agents.
			TestResultPresetter.presetTestcasesAndTestsResultFromReadyForFlagsAndAssets
																		(
																		insertedSessionId,
																		testcaseCategoriesList,
																		additionalResultList,
																		agentsTB
																		);
			}

		// copy the retained results
		if ((hmTestCaseResult_ro_to_retain.size()>0) && (instanceId>0)
			&& ServiceLocator.getAttachmentManager().copyTestDefects
																										(
																										srcId,
																										insertedSessionId,
																										instanceId,
																										idTB_ro_to_retain
																										) < 0)
			return -1;

		// copy the links of the source session to the new one
		if (ServiceLocator.getAttachmentManager().copySessionConfigurations(srcId, insertedSessionId) < 0)
			return -1;
		// The remaining copies run in a fixed order from configurations through attributes,
		// parameters, assets and cc emails; the first negative result returns -1 and skips the
		// rest.
		if (ServiceLocator.getAttachmentManager().copySessionBooleanAttributes(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionIntegerAttributes(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionStringAttributes(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionBooleanParams(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionIntegerParams(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionStringParams(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionAssets(srcId, insertedSessionId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copySessionCcEmails(srcId, insertedSessionId) < 0)
			return -1;


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"9",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"9",
																	""+insertedSessionId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, insertedSessionId) + " " + newName
																	);

		// Returns the new session id after both change entries under code "9".
		return insertedSessionId;
		}




	/* Prerequisites:
	 * 	* the parent campaign exists
	 */
	public static int copySchedule(HttpSession session,
												short srcType, int srcId, String srcName,
												short dstType, int dstId,	// dstId: campaign id
												boolean dpNewSeImb // duplicate for new session imbrication
												)
		{
		// Text form of the source schedule id, used for the agent lookup.
		String srcIdStr = ""+srcId;

		// get a name for the duplicated schedule
		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		String newName = srcName;
		// Renaming uses the schedules of the destination campaign as the namespace.
		if (dpNewSeImb)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_sch", "schedule_name", "campaign_id", srcNameCropped, dstId);

		// create the schedule row
		Hashtable hashScheduleTable = new Hashtable();
		// Only the name is overridden, as an escaped and single-quoted SQL literal; copySchedule
		// supplies the other columns.
		hashScheduleTable.put("schedule_name", "'"+CTextUtils.escapeStringForDatabase(newName)+"'");
		int insertedScheduleId = ServiceLocator.getAttachmentManager().copySchedule
     																									 (
																										srcId,
																										hashScheduleTable
																										);
		// A non-positive id stops before any agents are written.
		if (insertedScheduleId<=0)
			return -1;

		Hashtable agentNbInstancesHashtable = new Hashtable();
		Hashtable agentSynchronizationHashtable = new Hashtable();

		// get the number of instances and synchronization for each agent linked to the schedule
		String xmlStr = ServiceLocator.getSelectEngine().a_table_sch_link_agent_multiplicity_selectInfoBySchId
																															(
																															 srcIdStr
																															);
		Document xmlDoc0 = CXmlDocumentFactory.createXMLDoc(xmlStr);

		// parse the result
		NodeList nodes1 = CXmlDocumentFactory.getNodeObjListFromXPath(xmlDoc0, "/list/object");

		// Same agent parsing as for sessions, but with no ordered list since no instance lookup
		// follows.
		for(int i=0; i<nodes1.getLength(); i++)
			{
			String agentIdStr = nodes1.item(i).getAttributes().getNamedItem("id").getNodeValue();
			int agentId = Integer.parseInt(agentIdStr);
			String agentNbInstancesStr = nodes1.item(i).getAttributes().getNamedItem("nbInstances").getNodeValue();
			int agentNbInstances = Integer.parseInt(agentNbInstancesStr);
			String agentSynchronizationStr = nodes1.item(i).getAttributes().getNamedItem("synchronization").getNodeValue();
			short agentSynchronization = Short.parseShort(agentSynchronizationStr);

			// store them
			agentNbInstancesHashtable.put(agentId, agentNbInstances);
			agentSynchronizationHashtable.put(agentId, agentSynchronization);
			}
		// An empty result falls back to the session's default agent with one instance and
		// synchronization 0.
		if (agentNbInstancesHashtable.size() == 0)
			{
			// no instance linked to the schedule: use the default agent
			int agentId = com.zenrano.xapiserver.CampaignSessionApi.getDefaultAgentId(session);
			agentNbInstancesHashtable.put(agentId, 1);
			agentSynchronizationHashtable.put(agentId, (short) 0);
			}
		// - - - - - - - -
		
		// insert agents and instances
		System.err.println("- - -  agentNbInstancesHashtable       = " + agentNbInstancesHashtable);
		System.err.println("- - -  agentSynchronizationHashtable   = " + agentSynchronizationHashtable);
		// A negative result from replacing the agents returns -1.
		if (ServiceLocator.getAttachmentManager().replaceScheduleAgents
																					(
																					"" + insertedScheduleId,
																					agentNbInstancesHashtable,
																					agentSynchronizationHashtable,
																					false
																					) < 0)
			return -1;

		// copy the links of the source schedule to the new one
		if (ServiceLocator.getAttachmentManager().copyScheduleConfigurations(srcId, insertedScheduleId) < 0)
			return -1;
		// Seven more link copies follow in a fixed order; each returns -1 on a negative result.
		if (ServiceLocator.getAttachmentManager().copyScheduleBooleanAttributes(srcId, insertedScheduleId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copyScheduleIntegerAttributes(srcId, insertedScheduleId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copyScheduleStringAttributes(srcId, insertedScheduleId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copyScheduleBooleanParams(srcId, insertedScheduleId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copyScheduleIntegerParams(srcId, insertedScheduleId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copyScheduleStringParams(srcId, insertedScheduleId) < 0)
			return -1;
		if (ServiceLocator.getAttachmentManager().copyScheduleCcEmails(srcId, insertedScheduleId) < 0)
			return -1;


		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"25",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"25",
																	""+insertedScheduleId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, insertedScheduleId) + " " + newName
																	);

		// Returns the new schedule id after logging under code "25".
		return insertedScheduleId;
		}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -




	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int copyExploration(HttpSession session,
												short srcType, int srcId, String srcName,
												short dstType, int dstId,
												boolean renameIfNecessary,
												boolean copyLinks
												)
		{
		// Used only if an attachment's content fails to copy.
		String srcTypeName = ExportScope.getTypeName(srcType);

		// make sure the name is not too long
		String srcNameCropped = CTextUtils.left(srcName, 113);
		String newName = srcName;
		
		if (renameIfNecessary)
			// get the first available name
			newName = DefectQueryBuilder.getFirstAvailableName("table_expl", "expl_name", "folder_id", srcNameCropped, dstId);

		// Reused by the form, SUT and test lookups below.
		String srcIdStr = "" + srcId;

		// get its full form
		String xmlObject = ServiceLocator.getSelectEngine().c_expl_selectDataById
																				(srcIdStr,
																				(CLocalization)session.getAttribute("localization"),
																				"10"
																				);
		// parse the result
		Node newEXPL = CXmlDocumentFactory.createXMLDoc(xmlObject).getFirstChild();
		// A missing first child means the source form could not be loaded, and -1 is returned.
		if (newEXPL==null)
			return -1;

		// the source name is read but not reused
		CXmlDocumentFactory.getNodeFromXPath(newEXPL, "/form/formItem[@id='1']/@value").getNodeValue();
		// Form item 3's value attribute must exist, or getNodeValue is called on a missing node.
		String dom = CXmlDocumentFactory.getNodeFromXPath(newEXPL, "/form/formItem[@id='3']/@value").getNodeValue();
		String proj = CXmlDocumentFactory.getNodeTextOrCDataContent(newEXPL, "/form/formItem[@id='4']");
		String conc = CXmlDocumentFactory.getNodeTextOrCDataContent(newEXPL, "/form/formItem[@id='5']");
		// A space is appended to the duration text before it is converted to seconds, and the
		// result is kept as a string.
		String duration = "" + CCalendarUtils.durationStringToSecondTime(CXmlDocumentFactory.getNodeFromXPath(newEXPL, "/form/formItem[@id='16']/@value").getNodeValue() + " ");

		// SUT and test relations are fetched as strings and inserted with the new session row.
		String strSUTRels = ServiceLocator.getSelectEngine().c_expl_selectSutIdsById(srcIdStr);
		String strTestRels = ServiceLocator.getSelectEngine().c_expl_selectTestIdsById(srcIdStr);

		// insert the form
		int inserted = ServiceLocator.getAttachmentManager().insertExplSession
																				(
																				newName,
																				strSUTRels,
																				strTestRels,
																				""+dstId
																				);
		// A non-positive id returns -1 before attachments are copied.
		if (inserted<=0)
			{
			return -1;
			}


		//
		// copy the attachments
		//
		String xmlStr = ServiceLocator.getSelectEngine().a_attachment_selectIdAndNameByItemId("table_expl", "expl", "" + srcId);
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(
				CXmlDocumentFactory.createXMLDoc(xmlStr).getFirstChild(),
				"object"
				);
		// Attachment copy as for the other items: a failed row copy stops the loop; a failed
		// content copy deletes the new row and stops.
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			int attachmentId = Integer.parseInt( xmlNodes.item(i).getAttributes().getNamedItem("id").getNodeValue() );

			int newAttachmentId = ServiceLocator.getAttachmentManager().copyAttachment
																									(
																									"table_expl",
																									"expl_id",
																									"" + inserted,
																									"" + attachmentId
																									);
			if (newAttachmentId<=0)
				{
				System.err.println("couldn't copy the attachment !!!");
				break;
				}
			// copy the attachment data from the source to the destination
			if (ServiceLocator.getAttachmentManager().copyAttachmentContents("table_expl", "" + newAttachmentId, "" + attachmentId) <= 0)
				{
				System.err.println("couldn't copy the attachment content !!!");
				// remove the incomplete attachment
				Vector v_errorAttachmentIds = new Vector();
				v_errorAttachmentIds.add(Integer.valueOf(newAttachmentId));
				ServiceLocator.getSqlDeleteQueries().deleteAttachments
																						(
																						v_errorAttachmentIds,
																						srcTypeName
																						);
				break;
				}
			}

		// insert the form data
		int newDataId = ServiceLocator.getAttachmentManager().insertExplContent
																									(
																									""+inserted,
																									dom, proj, conc,
																									"25",
																									"25",
																									"25",
																									"25",
																									duration,
																									"1" // version
																									);
		// check insertion status
		if(newDataId<=0)
			{
			// Reached when the content insert, which passes "25" four times and version "1",
			// returned a non-positive id.
			return -1;
			}
		
	
		// update the version link
		if(ServiceLocator.getAttachmentManager().linkExpl
																				(
																				""+newDataId,
																				"10"
																				)
																				<=0
																				)
			{
			return -1;
			}

		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Change entries use code "35"; the copyLinks argument plays no part in the steps above.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"35",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem(srcType, srcId) + " " + srcName + " --> " + ExportScope.describeItem(dstType, dstId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"35",
																	""+inserted,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem(srcType, inserted) + " " + newName
																	);

		// The id of the new exploration session row.
		return inserted;
		}


	/**
	 * Returns a vector of the new folder ids for a folder copy, an empty vector when a folder copy
	 * fails, a type it does not handle, or a single item copied successfully, and null when a
	 * single item copy fails.
	 */
	public static Vector copyChildren(HttpSession session,
											short srcType, int srcId, String srcName,
											short dstType, int dstId,
											short rootScopeType,
											boolean copyLinks
											)
		{
		// Stays an empty vector for successful non-folder items, so only folder ids are ever
		// added.
		Vector returnedOne = new Vector();
		// Set by any failing child; it empties the result at the end but does not stop the loop.
		boolean failed = false;
		int duplicatedNode = -1;
		int retVal = -1;
		
		// Type codes handled: 3 folder, 4 requirement, 5 specification, 6 test, 8 campaign, 11
		// SUT; any other code falls to default.
		switch(srcType)
			{
			case 3 : // folder
				// The new folder id must be positive before its children are copied into it.
				duplicatedNode = copyFolder(session, ""+srcId,	dstType, dstId, rootScopeType); // paste
				if (duplicatedNode>0)
					{
					// add the folder ID to the result vector
					returnedOne.add(Integer.valueOf(duplicatedNode));
					// get the id, type, and name of all the nodes which have a parent equal to this one
					String xmlTree = ServiceLocator.getSelectEngine().getTreeNodeById("" + srcId);
					// parse the result
					NodeList xmlSrcChildren = CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(xmlTree).getFirstChild(),
													"object"
													);
					// Children are read from the source tree node, each with type, id and name
					// attributes.
					System.err.println("- - - - " + xmlSrcChildren.getLength() + " children to copy");
					for (int i=0; i<xmlSrcChildren.getLength(); i++)
						{
						// recurse for each children
						// get the type
						short srcChildrenType = ExportScope.parseType( xmlSrcChildren.item(i).getAttributes().getNamedItem("type").getNodeValue() );
						// get the id
						int srcChildrenId = Integer.parseInt(xmlSrcChildren.item(i).getAttributes().getNamedItem("id").getNodeValue()	);
						// name
						String srcChildrenName = xmlSrcChildren.item(i).getAttributes().getNamedItem("name").getNodeValue();
						// call itself
						System.err.println("- - - ->>> srcChildrenType:" + srcChildrenType + "   srcChildrenId:" + srcChildrenId + "   srcChildrenName:" + srcChildrenName);
						// Each child is pasted into the new folder as destination type 3, and
						// rootScopeType and copyLinks are passed down unchanged.
						Vector res = copyChildren(	session,
																		srcChildrenType,
																		srcChildrenId,
																		srcChildrenName,
																		(short) 3,
																		duplicatedNode,
																		rootScopeType,
																		copyLinks
																		);
						// A null from a child, or an empty result from a subfolder, marks this
						// folder as failed, but the loop still copies the remaining children.
						if(res==null || (srcChildrenType==3 && res.size()==0))
							{
							failed = true;
							}
						else
							{
							returnedOne.addAll(res);
							}
						}
					}
				else
					{
					failed = true;
					}
				
				// One failed child clears the whole list, so the caller sees an empty vector even
				// though the new folder and the other children were created.
				if(failed)
					{
					returnedOne = new Vector(); // empty vector
					}
				break;

			case 4 : // requirement
					System.err.println("- - - - copy Req");
					// Items inside a folder copy are never renamed, since the false argument
					// disables the free-name lookup.
					retVal = copyRequirement(
												session,
												srcType, srcId, srcName,
												dstType, dstId,
												false,
												copyLinks
												);
					// A non-positive id turns the result into null, which a parent folder treats
					// as a failed child.
					if (retVal<=0)
						{
						returnedOne = null;
						}
				break;

			case 5 : // specification
					System.err.println("- - - - copy Spec");
					retVal = copySpecification(
													session,
													srcType, srcId, srcName,
													dstType, dstId,
													false,
													copyLinks
													);
					if (retVal<=0)
						{
						returnedOne = null;
						}
				break;

			case 6 : // test
					System.err.println("- - - - copy Test");
					retVal = copyTest(
											session,
											srcType, srcId, srcName,
											dstType, dstId,
											false,
											copyLinks
											);
					if (retVal<=0)
						{
						returnedOne = null;
						}
				break;

			case 8 : // campaign
					// get the tests IDs
					String xmlTests = ServiceLocator.getSelectEngine().getTestIdsByCampaignId("" + srcId);
					// The campaign's test ids are read from every id attribute under object
					// elements and boxed as Integers.
					Node newXmlOutput = CXmlDocumentFactory.createXMLDoc(xmlTests).getFirstChild();
					NodeList xmlObjects = CXmlDocumentFactory.getNodeObjListFromXPath(
																							newXmlOutput,
																							"//object/@id"
																							);
						// This vector becomes idTB in copyCampaign, so the copy is linked to the
						// same tests as the source.
						Vector IdVector = new Vector();
						for (int i=0; i<xmlObjects.getLength(); i++)
							{
							IdVector.add(
								Integer.valueOf(Integer.parseInt(xmlObjects.item(i).getNodeValue()))
								);
							}
					// Campaigns are copied without renaming, like the other items in a folder
					// copy.
					retVal = copyCampaign(	session,
													srcType, srcId, srcName,
													dstType, dstId,
													IdVector,
													false
													);
					if (retVal<=0)
						{
						returnedOne = null;
						}
				break;

			case 11 : // SUT
					System.err.println("- - - - copy SUT");
					retVal = copySut(	session,
													srcType, srcId, srcName,
													dstType, dstId,
													false,
													copyLinks
													);
					if (retVal<=0)
						{
						returnedOne = null;
						}
				break;

			// An unlisted type is skipped and returns the empty vector, which a parent folder
			// counts as success.
			default :
				break;
			}
		// Either the accumulated folder ids, an empty vector or null, as described for this
		// method.
		return returnedOne;
		}



	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	private static int copyFolder(HttpSession session,
											String srcId, short dstType, int dstId, short rootScopeType)
		{
		int result = -1;
		// Stays null unless the folder is placed directly under a company or category; null later
		// means the destination folder's groups are used.
		Vector otherAccess = null;
		
		// get the source folder info
		String xmlSrcFolder = ServiceLocator.getSelectEngine().a_folder_selectDataById
																					(srcId,
																					(CLocalization)session.getAttribute("localization")
																					);
		// parse the result
		Node srcFolder = CXmlDocumentFactory.createXMLDoc(xmlSrcFolder).getFirstChild();
			
		// The original name is kept for the source log entry, while newFolderNameStr may be
		// replaced by a free name.
		String newFolderName = CXmlDocumentFactory.getNodeStringValueFromXPath(srcFolder, "formItem[@id='1']/@value");
		String newFolderDsc = CXmlDocumentFactory.getNodeStringValueFromXPath(srcFolder, "formItem[@id='2']");
		String newFolderNameStr = newFolderName;

		// the kind of folder depends on the root of the scope
		switch (rootScopeType)
			{
			// The root scope type picks where and how the folder row is inserted; each case looks
			// up a free name in the intended parent before inserting.
			case 2 :
				{
				// A company id of -1 leaves result at -1, so the method returns -1.
				int companyId = FolderParentLookup.findCompanyId(dstType, dstId);
				if (companyId != -1)
					{
					// Only when the destination is the company itself with type 13 does the folder
					// go under the fixed parent 2, taking its access groups from the company.
					if (companyId==dstId && dstType==13)
						{
						// pasted directly under the company
						newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), 2);
						result = ServiceLocator.getAttachmentManager().insertFolderInCompany(newFolderNameStr, "2", "" + companyId, newFolderDsc);
						CTraceUtils.trace(	(short)3,
											AppContext.logLevel,
											true,
											"[thread utils  ]  ",
											"getting parent destination company " + companyId + " user groups..."
											);
						// Each object element's id becomes an Integer in the access list.
						otherAccess = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getUserGroupsByCompanyId("" + companyId)),
													"//object"
													));
						CTraceUtils.trace(	(short)3,
											AppContext.logLevel,
											true,
											"[thread utils  ]  ",
											"user groups: " + otherAccess
											);
						break;
						}
					// Otherwise the folder goes under dstId inside the found company.
					newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), dstId);
					result = ServiceLocator.getAttachmentManager().insertFolderInCompany(newFolderNameStr, "" + dstId, "" + companyId, newFolderDsc);
					}
				break;
				}

			// Scopes 4, 5 and 8 share one shape: destination type 1 means the fixed parent passed
			// as text, here 3, else dstId.
			case 4 :
				if (dstType==1)
					{
					// --> move to general root folder
					newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), 3);
					result = ServiceLocator.getAttachmentManager().insertFolderInFolder(newFolderNameStr, "3", newFolderDsc);
					break;
					}
				// insert same destination subdirectory
				newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), dstId);
				result = ServiceLocator.getAttachmentManager().insertFolderInFolder(newFolderNameStr, "" + dstId, newFolderDsc);
				break;

			// Same shape as scope 4, with fixed parent 4.
			case 5 :
				if (dstType==1)
					{
					// --> move to general root folder
					newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), 4);
					result = ServiceLocator.getAttachmentManager().insertFolderInFolder(newFolderNameStr, "4", newFolderDsc);
					break;
					}
				// insert same destination subdirectory
				newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), dstId);
				result = ServiceLocator.getAttachmentManager().insertFolderInFolder(newFolderNameStr, "" + dstId, newFolderDsc);
				break;

			// Like the company scope: a category id of -1 makes the method return -1.
			case 7 :
				{
				int categoryId = FolderParentLookup.findCategoryId(dstType, dstId);
				if (categoryId != -1)
					{
					// Only destination type 2 equal to the category itself uses fixed parent 5 and
					// the category's access groups.
					if (categoryId==dstId && dstType==2)
						{
						// pasted directly under the category
						newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), 5);
						result = ServiceLocator.getAttachmentManager().insertFolderInCategory(newFolderNameStr, "5", "" + categoryId, newFolderDsc);
						CTraceUtils.trace(	(short)3,
											AppContext.logLevel,
											true,
											"[thread utils  ]  ",
											"getting parent destination category " + categoryId + " user groups..."
											);
						otherAccess = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(
													CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getUserGroupsByCategoryId("" + categoryId)),
													"//object"
													));
						CTraceUtils.trace(	(short)3,
											AppContext.logLevel,
											true,
											"[thread utils  ]  ",
											"user groups: " + otherAccess
											);
						break;
						}
					newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), dstId);
					result = ServiceLocator.getAttachmentManager().insertFolderInCategory(newFolderNameStr, "" + dstId, "" + categoryId, newFolderDsc);
					}
				break;
				}

			// Same shape again, with fixed parent 6.
			case 8 :
				if (dstType==1)
					{
					// --> move to general root folder
					newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), 6);
					result = ServiceLocator.getAttachmentManager().insertFolderInFolder(newFolderNameStr, "6", newFolderDsc);
					break;
					}
				// insert same destination subdirectory
				newFolderNameStr = DefectQueryBuilder.getFirstAvailableName("table_folder", "folder_name", "folder_id_2", CTextUtils.left(newFolderNameStr, 113), dstId);
				result = ServiceLocator.getAttachmentManager().insertFolderInFolder(newFolderNameStr, "" + dstId, newFolderDsc);
				break;

			// An unknown scope leaves result at -1, and no folder is created.
			default :
				break;
			}

		// Any non-positive insert result, including the untouched -1, returns before access rights
		// or logging.
		if (result<=0)
			return -1;

		// by default, the access rights are the ones of the parent destination folder
		if (otherAccess==null)
			{
			// Access groups are taken from the destination folder dstId whenever no company or
			// category set them.
			CTraceUtils.trace(	(short)3,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"getting parent destination folder " + dstId + " user groups..."
								);
			otherAccess = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(
										CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getUserGroupsByFolderId("" + dstId)),
										"//object"
										));
			CTraceUtils.trace(	(short)3,
								AppContext.logLevel,
								true,
								"[thread utils  ]  ",
								"user groups: " + otherAccess
								);
			}

		// add access rights to the new folder
		if (otherAccess.size()>0)
			{
			// Rights are added only when the group list is non-empty; a partial count is traced
			// but the folder id is still returned.
			int insertedCount = ServiceLocator.getAttachmentManager().addUserGroupsToFolder
																					(
																					otherAccess,
																					"" + result
																					);
			if (insertedCount != otherAccess.size())
				{
				CTraceUtils.trace(	(short)1,
									AppContext.logLevel,
									true,
									"[panel crt sess]  ",
									"number of inserted access rights: " + insertedCount + " - should be " + otherAccess.size() + " !!!"
									);
				}
			}
	
	
		// log the operation
		Calendar currentDateTime = CCalendarUtils.getTimezonedInstance();
		// Logs the folder copy under code "3", describing both source and copy as type 3.
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"3",
																	""+srcId,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"100",
																	ExportScope.describeItem((short) 3, srcId) + " " + newFolderName + " --> " + ExportScope.describeItem(dstType, dstId)
																	);
		ServiceLocator.getAttachmentManager().insertChange
																	(
																	"3",
																	""+result,
																	CCalendarUtils.calendarToString(currentDateTime),
																	""+String.valueOf((Object) session.getAttribute("user_id")),
																	"1",
																	ExportScope.describeItem((short) 3, result) + " " + newFolderNameStr
																	);

		// The id returned by the insert, which copyChildren uses as the parent for the children.
		return result;		
		}
	// - - - - - - - - - - - - - - - - -
	
	
	
	private static Hashtable readAttributesByType(Node src, String attributeType)
		{
		// Maps integer attribute ids to unescaped values; an id seen twice keeps the later value.
		Hashtable result = new Hashtable();
		// Only direct object children of src with type attribute and the given typeAttr match;
		// attributeType is inserted into the XPath text as is.
		NodeList xmlNodes = CXmlDocumentFactory.getNodeObjListFromXPath(src,
																								"object[@type='attribute' and @typeAttr='"+attributeType+"']"
																								);

		// loop
		for (int i=0; i<xmlNodes.getLength(); i++)
			{
			// get the id and value and copy it
			Node currentNode = xmlNodes.item(i);
			// The id must be numeric and the value attribute present, or this throws.
			int id = Integer.parseInt(currentNode.getAttributes().getNamedItem("id").getNodeValue());
			String value = currentNode.getAttributes().getNamedItem("value").getNodeValue();
			value = CTextUtils.unescapeAttributeString(value);
			result.put(id, value);
			}
		return result;
		}



	/**
	 * Shortcut that copies attribute values without fetching defaults and without updating
	 * existing values.
	 */
	public static int initAttributes(short itemId, String xmlStr0, String dstDataId)
		{
		return initAttributesWithOptions(itemId, xmlStr0, dstDataId, false, false);
		}




	/**
	 * Copies each attribute kind from the source data to dstDataId by calling
	 * copyCustomFieldValues once per entry of attributeTypes, in order.
	 */
	public static int initAttributesWithOptions(short itemId, String xmlStr0, String dstDataId, boolean fetchDefault, boolean updateValue)
		{
		// Stays 0 only if the array were empty; otherwise it holds the last call's result.
		int status = 0;

		for(int i=0; i<attributeTypes.length; i++)
			{
			status = ServiceLocator.getAttachmentManager().copyCustomFieldValues
																				(
																				itemId+"",
																				attributeTypes[i],
																				xmlStr0,
																				dstDataId,
																				fetchDefault,
																				updateValue
																				);
			// The first negative status is returned at once, so later kinds are not copied.
			// Example: a failure on "html", the third entry, leaves "integer" through "date"
			// untouched.
			if (status<0)
				{
				return status;
				}
			}
		// After all eight kinds succeed, the result is whatever the "date" call returned.
		return status;
		}



	/* Prerequisites:
	 * 	* the parent folder exists
	 */
	public static int findFreeIndex
											(
											String parentId,
											String referenceFromEnum,
											int consecutiveFreeIds
											)
		{
		// Looks for a block of consecutiveFreeIds unused indices inside parentId, starting at a
		// multiple of 100 and stepping by 100.
		CTraceUtils.trace(	(short)3,
										AppContext.logLevel,
										true,
										"[panel crt case]  ",
										"searching for the first sequential free index from " + referenceFromEnum + " for " + consecutiveFreeIds + " test cases..."
										);

		// search for valid ID
		boolean found = false;
		// referenceFromEnum must parse as an integer, or this throws.
		int iteration = Integer.parseInt(referenceFromEnum);	
		// start at the next hundred
		if (iteration%100 != 0)
			{
			// Rounds up to the next hundred: 250 becomes 100*(2+1)=300, while 300 stays 300
			// because this branch is skipped.
			iteration = 100*(iteration/100+1);
			}
	
		// increase hundred by hundred
		for (; iteration<32768; iteration += 100)
			{
			// count how many nodes are returned for the consecutive ids
			Document xmlDoc = CXmlDocumentFactory.createXMLDoc(
																			ServiceLocator.getSelectEngine().c_case_selectIdsByFolderAndIndices
																																			(
																																			parentId,
																																			sequentialIds(iteration, consecutiveFreeIds)
																																			)
																						);
			// Any object in the query result means at least one index in the block is taken; the
			// next hundred is then tried, and the last start tried is 32700.
			NodeList list = CXmlDocumentFactory.getNodeObjListFromXPath(xmlDoc, "//object");
		
			// none of them is used
			if (list.getLength()<=0)
				{
				// An empty result means the whole block starting at this hundred is free.
				CTraceUtils.trace(	(short)3,
												AppContext.logLevel,
												true,
												"[panel crt case]  ",
												"Index found: " + iteration
												);
				found = true;
				break;
				}
			}
		
		// found is set only at a break, so iteration then holds the start of the free block.
		if (found)
			{
			return iteration;
			}
		// No free block below 32768 gives -1.
		return -1;
		}
	// - - - - - - - - - - - - -
	public static Vector sequentialIds(int iteration, int length)
		{
		// Builds consecutive integers from iteration: sequentialIds(300, 3) yields 300, 301, 302.
		Vector forIds = new Vector(); // vector where the ids are stored
		int nIteration = iteration;
		// A length of zero or less returns an empty vector.
		for(int i=0; i<length; i++)
			{
			forIds.add(Integer.valueOf(nIteration));
			nIteration++;
			}
		// Boxed Integer values, ready for the index query in findFreeIndex.
		return forIds;
		}

	}
