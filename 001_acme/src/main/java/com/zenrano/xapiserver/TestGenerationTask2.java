/*
 * Runs one test-generation job on a worker thread and reports back through the LongTask callback:
 * a series of progress numbers, then a result string or an error. The constructor only stores the
 * raw request strings and the HTTP session. run parses those strings, checks the caller's right,
 * loads the target folder's XML and the ids of every object in its tree, then branches on the
 * action type. Action 3 gathers three descriptor maps from SQL queries or a requirement engine,
 * creates a root folder and passes everything to SessionGenerator.generateTests. Actions 4 and 5
 * go straight to SessionGenerator.aiGenerateTests, and any exception ends the job through
 * setError.
 */
package com.zenrano.xapiserver;

import acme.PanelGenerator;
import acme.AppContext;
import acme.RequirementEngine;
import acme.ServiceLocator;
import acme.SessionGenerator;
import acme.SqlEscaper;
import acme.ConnectionRecovery;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;

/**
 * Each instance serves one job. Its fields are final and are read only inside run, so the object
 * carries no state from one run to another.
 */
class TestGenerationTask2 implements Runnable
	{
	/**
	 * Receives progress steps (1, 2, 3, 4, 5, 7, 9, 15 or 45 in this class) and is finished with
	 * setResult or setError.
	 */
	final LongTask callback;
	/**
	 * Raw text flags. run treats null or blank as true and otherwise accepts only a
	 * case-insensitive "true".
	 */
	final String includeSubfoldersFlag, includeSessionsFlag;
	final HttpSession session;
	/**
	 * Kept as strings and parsed only in run, so a malformed number surfaces as an exception
	 * caught there rather than in the constructor.
	 */
	final String engineId, folderId, actionType, requirementId,	sourceType;
	/**
	 * Passed through unchanged to the SessionGenerator call on both action paths.
	 */
	final String reportFilter, reportSort, reportOptions;
	
	/**
	 * Stores the arguments as given, without checks. Validation and parsing wait until run, where
	 * failures can be reported through callback.
	 */
	TestGenerationTask2(
		LongTask callback,
		String includeSubfolders, String includeSessions,
		HttpSession session,	
		String engineId, String folderId,
		String actionType, String requirementId, String sourceType,
		String reportFilter, String reportSort, String reportOptions
		) 
		{
		this.callback=callback;
		this.includeSubfoldersFlag=includeSubfolders;
		this.includeSessionsFlag=includeSessions;
		this.session=session;
		this.engineId=engineId;
		this.folderId=folderId;
		this.actionType=actionType;
		this.requirementId=requirementId;
		this.sourceType=sourceType;
		this.reportFilter=reportFilter;
		this.reportSort=reportSort;
		this.reportOptions=reportOptions;
		}
	
	/**
	 * The order of steps matters. The right check comes before any database or engine call. The
	 * folder lookups then supply the external id and the id vector that both action paths use, and
	 * the action branch consumes them.
	 */
	public void run()
		{
		try
			{
			callback.setProgress(1);//1 main: parsing
			//-----------------------------------------------------------------
			//[1] get params from session
			//-----------------------------------------------------------------
			final boolean includeSubfolders=(includeSubfoldersFlag==null || includeSubfoldersFlag.trim().length()==0) ? true : includeSubfoldersFlag.equalsIgnoreCase("true");
			// Same rule as for subfolders. For example, null or "" gives true, "TRUE" gives true,
			// and "yes" or "false" gives false.
			final boolean includeSessions=(includeSessionsFlag==null || includeSessionsFlag.trim().length()==0) ? true : includeSessionsFlag.equalsIgnoreCase("true");
			// A non-null return means the right check failed. The returned text is not used; the
			// job stops with a fixed message before any data is read.
			final String txtErrorAuthorization=ApiResponses.checkRight(session,602);
			if (txtErrorAuthorization!=null) {callback.setError("Not authorized to generate tests!"); return;}
			// A blank or missing engine id falls back to AppContext.defaultRequirementType.
			// Otherwise the text must parse as a short, or the NumberFormatException ends the job
			// through the catch block. The value later indexes
			// AppContext.requirementConnectorTypes.
			short engineId2=AppContext.defaultRequirementType;if (engineId!=null && engineId.trim().length()>0) engineId2=Short.parseShort(engineId);
			callback.setProgress(2);//2 main: getting private data (session)
			final CLocalization go=(CLocalization)session.getAttribute("localization");
			// String concatenation turns a missing attribute into the text "null" instead of a
			// null reference.
			final String userId=""+session.getAttribute("user_id");
			final String tagId=""+session.getAttribute("timetag_id");
			//-----------------------------------------------------------------
			//[2] get root folder data
			//-----------------------------------------------------------------
			final String txtRootFolder=ServiceLocator.getSelectEngine().getFolderXml(folderId);
			// The folder's external id comes from the id attribute of the top-level object element
			// in the folder XML.
			final Document docRootFolder=CXmlDocumentFactory.createXMLDoc(txtRootFolder);
			final String txtRootFolderExternalId=CXmlDocumentFactory.getNodeStringValueFromXPath(docRootFolder,"object/@id");
			callback.setProgress(3);//3 main: root folder data
			//-----------------------------------------------------------------
			//[3] get tree of items to execute (recursively)
			//-----------------------------------------------------------------
			final String txtTree=ServiceLocator.getSelectEngine().getFolderTreeXml(folderId);
			final Document docTree=CXmlDocumentFactory.createXMLDoc(txtTree);
			// The //object path matches object elements at every depth, so the vector holds ids
			// from the whole subtree. Both generation paths receive it.
			final Vector vctRoots=ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(docTree,"//object"));
			callback.setProgress(4);//4 main: ids collected
			// A value other than 3, 4 or 5 matches no case, so run returns after progress 4
			// without calling setResult or setError.
			final short actionType2=Short.parseShort(actionType);
			switch (actionType2)
				{
				case 3://generate sessions from a requirement or a specification (Java code implementation)
					{
					final String txtItemName=ServiceLocator.getSelectEngine().getItemName(requirementId);
					String txtRootFolderName_ri=txtItemName;
					// All three maps stay null when sourceType is neither "5" nor "4", or when the
					// connector type has no case below. Later lookups check idIssueDesTo for null
					// first.
					HashMap idIssueDesTo = null,idIssuesFrom = null,idIssueDetailsFrom = null;
					if (sourceType.equals("5")) // specifications
						{
						// Each folder row is joined with its children through folder_id_2 and
						// ordered by parent id, then child name. The requirement branches repeat
						// the same query text.
						final String txtQuerySpecA="SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name";
						idIssueDesTo =ServiceLocator.getTuService().runMapQuery((short)1003, txtQuerySpecA);//get tree of folders
						callback.setProgress(5);//5 main: to folder descriptors
						// #sort_clause# is filled with a fixed ORDER BY on the folder id, so
						// descriptors arrive grouped by folder.
						final String txtQuerySpecB="SELECT table_folder.folder_id, table_folder.folder_name, specification_id, specification_name FROM table_spec, table_folder WHERE table_spec.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#","ORDER BY table_folder.folder_id");
						idIssuesFrom=ServiceLocator.getTuService().runMapQuery((short)1003,txtQuerySpecB);//get tree of specification descriptors
						callback.setProgress(7);//7 main: from folder descriptors
						// replaceAll swaps every occurrence of the marker for the condition text
						// SqlEscaper builds from "10".
						final String txtQuerySpecC="SELECT table_spec.specification_id, specification_name, specification_description, status, priority FROM table_spec, table_spec_data, table_spec_data_tag WHERE 1=1 #condition_current_revision_spec#".replaceAll("#condition_current_revision_spec#",SqlEscaper.specificationRevisionCondition("10")); 
						idIssueDetailsFrom=ServiceLocator.getTuService().runMapQuery((short)1008,txtQuerySpecC);//get details
						callback.setProgress(9);//9 main: from details
						}
					else if (sourceType.equals("4")) // requirements
						{
						// The engine's connector type decides where requirement data comes from.
						// Types 1 and 2 read local tables, and 8, 10, 13 and 16 ask a requirement
						// engine. Any other type leaves all three maps null.
						switch(AppContext.requirementConnectorTypes[engineId2])
							{
							case 1:
								{
								final String txtQueryReqA="SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name";
								idIssueDesTo=ServiceLocator.getTuService().runMapQuery((short)1003,txtQueryReqA);//get tree of folders
								callback.setProgress(5);//5 main: to folder descriptors
								final String txtQueryReqB="SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#","ORDER BY table_folder.folder_id");
								idIssuesFrom=ServiceLocator.getTuService().runMapQuery((short)1003,txtQueryReqB);//get tree of requirement descriptors
								callback.setProgress(7);//7 main: from folder descriptors
								final String txtQueryReqC="SELECT table_req_int.requirement_id, requirement_name, requirement_description, status, priority FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint#".replaceAll("#condition_current_revision_reqint#",SqlEscaper.requirementRevisionCondition("10"));
								idIssueDetailsFrom=ServiceLocator.getTuService().runMapQuery((short)1008,txtQueryReqC);//get details
								callback.setProgress(9);//9 main: from details
								break;
								}
							case 2:
								{
								final String txtQueryGenA="SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name";
								idIssueDesTo=ServiceLocator.getTuService().runMapQuery((short)1003,txtQueryGenA);//get tree of folders
								callback.setProgress(5);//5 main: to folder descriptors
								// Unlike connector type 1, this query selects no requirement name.
								// The details query below returns only requirement and external
								// ids, sorted by external id in descending order.
								final String txtQueryGenB="SELECT table_folder.folder_id, table_folder.folder_name, requirement_id FROM table_req_generic, table_folder WHERE table_req_generic.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#","ORDER BY table_folder.folder_id");
								idIssuesFrom=ServiceLocator.getTuService().runMapQuery((short)1003,txtQueryGenB);//get tree of requirement descriptors
								callback.setProgress(7);//7 main: from folder descriptors
								final String txtQueryGenC="SELECT requirement_id, external_id FROM table_req_generic ORDER BY external_id DESC";
								idIssueDetailsFrom=ServiceLocator.getTuService().runMapQuery((short)1008,txtQueryGenC);//get details
								callback.setProgress(9);//9 main: from details
								break;
								}
							case 8:
							case 10:
							case 13:
							case 16:
								{
								CTraceUtils.trace((short)3,AppContext.logLevel,true,"[thread utils  ]  ","getting external requirement tree in main thread...");
								RequirementEngine capaPerUserEn=null;
								// An engine stored in this HTTP session under
								// "thirdparty.requirement.engine.<id>" wins over the shared one
								// from ServiceLocator. For example, engineId2 8 looks up
								// "thirdparty.requirement.engine.8".
								capaPerUserEn=(RequirementEngine)session.getAttribute("thirdparty.requirement.engine."+engineId2);//session/user specific instance of the engine
								if (capaPerUserEn!=null)//DETECTED -> SESSION SPECIFIC
									{
									CTraceUtils.trace((short)3,AppContext.logLevel,true,"[thread utils  ]  ","REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
									// requirementId is parsed again for each call, so a
									// non-numeric value throws before the first map is filled.
									idIssueDesTo=capaPerUserEn.getIssueDescriptor(session,Integer.parseInt(requirementId));				//used to get root folder
									callback.setProgress(5);//5 main: to folder descriptors
									idIssuesFrom=capaPerUserEn.getProjectIssueDescriptors(session,Integer.parseInt(requirementId)); //used to construct the tree of nodes
									callback.setProgress(7);//7 main: from folder descriptors
									idIssueDetailsFrom=capaPerUserEn.getProjectIssueDetails(session,Integer.parseInt(requirementId));//get details
									callback.setProgress(9);//9 main: from details
									}
								else
									{
									CTraceUtils.trace((short)3,AppContext.logLevel,true,"[thread utils  ]  ","NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
									// ServiceLocator.getReport is called anew for each of the
									// three lookups, always with the same engineId2.
									idIssueDesTo=ServiceLocator.getReport(engineId2).getIssueDescriptor(session,Integer.parseInt(requirementId));				//used to get root folder
									callback.setProgress(5);//5 main: to folder descriptors
									idIssuesFrom=ServiceLocator.getReport(engineId2).getProjectIssueDescriptors(session,Integer.parseInt(requirementId)); //used to construct the tree of nodes
									callback.setProgress(7);//7 main: from folder descriptors
									idIssueDetailsFrom=ServiceLocator.getReport(engineId2).getProjectIssueDetails(session,Integer.parseInt(requirementId));
									callback.setProgress(9);//9 main: from details
									}
								break;
								}
							default: break;
							}
						}//else if(sourceType.equals("4")) 
					callback.setProgress(15);//15 main: requirement root name collected
					//PROCESS THE REQUIRMENT ID , CREATE ROOT FOLDER FOR THE GENERATION
					if (sourceType.equals("4"))
						{
						// Connector types 1 and 2 keep the item name from getItemName. Other
						// connector types use the root descriptor's name when idIssueDesTo holds
						// one under the requirement id.
						if (AppContext.requirementConnectorTypes[engineId2]!=1 && AppContext.requirementConnectorTypes[engineId2]!=2)
							{
							// The key is an autoboxed Integer, so an entry stored under another
							// key type, such as Long or String, is not found and the item name
							// stays.
							final CNameAndIdArrayDescriptor criit=idIssueDesTo==null ? null : (CNameAndIdArrayDescriptor)idIssueDesTo.get(Integer.parseInt(requirementId));
							if (criit!=null) txtRootFolderName_ri=criit.name;
							}
						}
					CTraceUtils.trace((short)1,AppContext.logLevel,true,"[panel crt sess]  ","creating folder "+txtRootFolderName_ri+" in "+folderId);
					// The new folder is created under folderId and named after the requirement,
					// specification or descriptor chosen above.
					final int idSessionFolderA=PanelGenerator.createFolder(Integer.parseInt(folderId),txtRootFolderName_ri,vctRoots,txtRootFolderExternalId,userId,includeSubfolders);
					// A non-positive id counts as failure, and the job stops with an error before
					// any tests are generated.
					if (idSessionFolderA<=0) {CTraceUtils.trace((short)1,AppContext.logLevel,true,"[panel gen test]  ","coudn't create root folder");callback.setError("Coudn't create root folder!"); return;}
					CTraceUtils.trace((short)1,AppContext.logLevel,true,"[panel crt sess]  ","destination folder "+idSessionFolderA);
					final CNameAndIdArrayDescriptor containerIssue = idIssueDesTo==null ? null : (CNameAndIdArrayDescriptor)idIssueDesTo.get(Integer.parseInt(requirementId));
					// sourceType "5" maps to 5 and every other value to 4. The descriptor maps and
					// containerIssue may be null here when no branch above filled them.
					final String result=SessionGenerator.generateTests(session,sourceType.equals("5") ? (short)5 : (short)4,idIssueDesTo,idIssuesFrom,idIssueDetailsFrom,Integer.parseInt(requirementId),containerIssue,idSessionFolderA,txtRootFolderExternalId,vctRoots,reportFilter,reportSort,reportOptions,includeSubfolders,includeSessions,go,userId,engineId2);
					callback.setResult(result);
					break;
					}
				case 4:
				case 5://AI 
					{
					// The AI path skips the descriptor queries and folder creation. It passes
					// folderId itself as the target, and passes actionType2 so the generator can
					// tell 4 from 5.
					callback.setProgress(45);
					final String result=SessionGenerator.aiGenerateTests(session,actionType2,Integer.parseInt(requirementId),Integer.parseInt(folderId),txtRootFolderExternalId,vctRoots,reportFilter,reportSort,reportOptions,includeSubfolders,includeSessions,go,userId,engineId2);
					callback.setResult(result);
					break;
					}
				}
			}
		catch (Exception e){callback.setError((Exception)e);}
		}//run
	}//class TestGenerationTask2
