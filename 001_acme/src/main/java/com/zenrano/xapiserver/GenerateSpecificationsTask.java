/*
 * As a Runnable, performs one specification-generation job and reports its progress, result or
 * error through a LongTask. The constructor only stores the raw request strings and the HTTP
 * session. run parses them, checks right 502, collects the selected requirements from the origin
 * folder and then branches on the panel mode. Mode 3 loads three maps (folders, folder children,
 * issue details) from SQL queries or a requirement engine, creates a target folder and passes
 * everything to SpecificationGenerator.generateSpecifications. Mode 4 calls
 * aiGenerateSpecifications2 directly, and any Exception thrown inside run is stored on the task
 * instead of propagating.
 */
package com.zenrano.xapiserver;

import acme.AppContext;
import acme.PanelGenerator;
import acme.RequirementEngine;
import acme.ServiceLocator;
import acme.SpecificationGenerator;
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
import org.w3c.dom.NodeList;

class GenerateSpecificationsTask implements Runnable {
	
	/**
	 * Receives progress steps (1, 2, then 10, 20 and 30 while maps load) and either a result or an
	 * error, except when the mode is neither 3 nor 4.
	 */
	final LongTask _task;	
	/**
	 * Textual flags: run treats null or blank as true, and otherwise true only for a
	 * case-insensitive "true".
	 */
	final String _keepExisting;
	final String _includeDetails;
	final HttpSession _session;
	/**
	 * Optional requirement-system index as text; blank means AppContext.defaultRequirementType,
	 * and the parsed short indexes AppContext.requirementConnectorTypes and names the session
	 * engine attribute.
	 */
	final String _requirementsAx;
	/**
	 * Parsed as the external project or folder id to read from, not the folder that gets created;
	 * the created folder id lives in the local destinationFolder inside run.
	 */
	final String _destinationFolder;
	/**
	 * Folder whose child objects form the selected requirements and under which mode 3 creates the
	 * new folder.
	 */
	final String _originFolder;
	/**
	 * Parsed as a short in run, where 3 and 4 select the two generation paths.
	 */
	final String _htmlPanelTypeAndMode;
	/**
	 * Only "4" triggers loading of the three maps in mode 3.
	 */
	final String _htmlPanelType;
	final String _requirementFilter;	
	final String _requirementView;
	
	
	/**
	 * Only stores the values, so malformed numbers surface as task errors when run executes, not
	 * here.
	 */
	GenerateSpecificationsTask(LongTask task, String keepExisting, String includeDetails, HttpSession session, 
			String requirementsAx, String destinationFolder, String originFolder, 
			String htmlPanelTypeAndMode, String htmlPanelType, String requirementFilter, String requirementView) {
		
		_task = task;	
		_keepExisting = keepExisting;
		_includeDetails = includeDetails;
		_session = session;
		_requirementsAx = requirementsAx;
		_destinationFolder = destinationFolder;
		_originFolder = originFolder;
		_htmlPanelTypeAndMode = htmlPanelTypeAndMode;
		_htmlPanelType = htmlPanelType;
		_requirementFilter = requirementFilter;
    	_requirementView = requirementView;
	} 

	@Override
	public void run() {
		try {
			
    		// Set before any check, so even a rejected request shows progress 1 before its error.
    		_task.setProgress(1);
			
			// optional params
			boolean keepExisting = true;
			boolean includeDetails	= true;
			
			// make sure we validate for empty parameter
			if(_keepExisting != null && _keepExisting.trim().length() != 0)
				keepExisting = (_keepExisting.equalsIgnoreCase("true") ? true : false);
			if(_includeDetails != null && _includeDetails.trim().length() != 0)
				includeDetails = (_includeDetails.equalsIgnoreCase("true") ? true : false);
			
			String sHtmlRetVal = "";
			
			// check user privileges
			if(ApiResponses.checkRight(_session, 502) != null) {
				
				_task.setError("Not authorized to generate tests!");
				return;
			}
			
			// requirement system to insert the generated test
			short requirementsAx = AppContext.defaultRequirementType;
			// A non-numeric value throws NumberFormatException, which the outer catch hands to the
			// task as an error.
			if((_requirementsAx != null) && (_requirementsAx.trim().length() > 0))
				requirementsAx = Short.parseShort(_requirementsAx);

			// extract other params
			CLocalization localization = (CLocalization)_session.getAttribute("localization");
			// String concatenation turns a missing attribute into the text "null" rather than a
			// null reference.
			String sUserId 	= "" + _session.getAttribute("user_id");
			String sTimeTagId 	= "" + _session.getAttribute("timetag_id");

    		// Default name for the folder to be created; for connectors other than 1 and 2 it may
    		// be replaced by the name from the external directory map.
    		String sExternalProjectName = ServiceLocator.getSelectEngine().getFolderNameById(_destinationFolder);

    		// get selected system requirements
    		Document currentSelectionTree = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getChildObjectsXml(_originFolder));
    		// The //object XPath selects every object element at any depth of the origin folder's
    		// child-objects XML; the collected ids go unchanged to folder creation and to both
    		// generators.
    		NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(currentSelectionTree, "//object");
    		Vector selectedRequirements = ConnectionRecovery.collectIdIntegers(nodeList);
			
			_task.setProgress(2);
			
			// A value other than 3 or 4 runs past both branches, so the task gets neither a result
			// nor an error.
			short sOpType = Short.parseShort(_htmlPanelTypeAndMode); 

			if(sOpType == 3) {
				
				
				/* 
				 * 
				 * 
				 *  GENERATE SPECIFICATIONS
				 *  
				 * 
				 * */

				HashMap directoryMap = null;
				HashMap childrenMap = null;
				HashMap issueMap = null;

	    		// With any other panel type the maps stay null and generation still runs with null
	    		// maps; a null panel type throws here and is caught below.
	    		if(_htmlPanelType.equals("4")) {
	    			
	    	    	// An index outside the array throws and is caught below; a connector type with
	    	    	// no case leaves all three maps null.
	    	    	switch(AppContext.requirementConnectorTypes[requirementsAx]) {
	    	    	
	    	    		// Connector 1 reads folders and integrated requirements from local tables;
	    	    		// its issue query is WHERE 1=1 followed by whatever
	    	    		// SqlEscaper.requirementRevisionCondition("10") returns.
	    	    		case 1 : {
	    	    			
	    	        		// get folders tree
	    	    			directoryMap = ServiceLocator.getTuService().runMapQuery((short) 1003, 
	    	    					"SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B " +
	    	    					"ON A.folder_id = B.folder_id_2 " +
	    	    					"ORDER BY A.folder_id, B.folder_name");
	    	    				    	    		
	    	    			// listed at 10%
	    	    			_task.setProgress(10);
        
	    	    			// get children
	    	    			childrenMap = ServiceLocator.getTuService().runMapQuery((short) 1003, 
	    	    					"SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name " +
	    	    					"FROM table_req_int, table_folder " +
	    	    					"WHERE table_req_int.folder_id=table_folder.folder_id " +
	    	    					"#sort_clause#".replaceFirst("#sort_clause#", "ORDER BY table_folder.folder_id"));    	    			
    	    		
	    	    			// at 20%
	    	    			_task.setProgress(20);

	    	    			// get the project issue details
	    	    			issueMap = ServiceLocator.getTuService().runMapQuery((short) 1008, 
	    	    					"SELECT table_req_int.requirement_id, requirement_name, requirement_description, status, priority " +
	    	    					"FROM table_req_int, table_req_int_data, table_req_int_data_tag " +
	    	    					"WHERE 1=1 " +
	    	    					"#condition_current_revision_reqint#".replaceAll("#condition_current_revision_reqint#", SqlEscaper.requirementRevisionCondition("10")));
	    	    			
	    	    			// at 30%
	    	    			_task.setProgress(30);
	    	    			
	    	    			break;
	    	    		}
	    	    		
	    	    		// Connector 2 reads table_req_generic; its children query returns no
	    	    		// requirement name, and its issue map pairs requirement ids with external
	    	    		// ids ordered by external_id descending.
	    	    		case 2 : {
	    	    			
	    	        		// get folders tree
	    	    			directoryMap = ServiceLocator.getTuService().runMapQuery((short) 1003, 
	    	    					"SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B " +
	    	    					"ON A.folder_id = B.folder_id_2 " +
	    	    					"ORDER BY A.folder_id, B.folder_name");
	    	    				    	    		
	    	    			// listed at 10%
	    	    			_task.setProgress(10);
        
	    	    			// get children
	    	    			childrenMap = ServiceLocator.getTuService().runMapQuery((short) 1003, 
	    	    					"SELECT table_folder.folder_id, table_folder.folder_name, requirement_id " +
	    	    					"FROM table_req_generic, table_folder " +
	    	    					"WHERE table_req_generic.folder_id=table_folder.folder_id " +
	    	    					"#sort_clause#".replaceFirst("#sort_clause#", "ORDER BY table_folder.folder_id"));
    	    		
	    	    			// at 20%
	    	    			_task.setProgress(20);

	    	    			// get the project issue details
	    	    			issueMap = ServiceLocator.getTuService().runMapQuery((short) 1008, 
	    	    					"SELECT requirement_id, external_id " +
	    	    					"FROM table_req_generic " +
	    	    					"ORDER BY external_id DESC");
	    	    			
	    	    			// at 30%
	    	    			_task.setProgress(30);

	    	    			break;
	    	    		}
	    	    		
	    				case 8:
	    				case 10:
	    				case 13:
	    				case 16: {
	    					
							CTraceUtils.trace((short) 3, 
									AppContext.logLevel, 
									true,
									"[thread utils  ]  ",
									"getting external requirement tree in main thread...");
								
							// The per-user engine key ends in the requirement index, e.g. index 3
							// gives "thirdparty.requirement.engine.3"; without it the engine from
							// ServiceLocator.getReport is used, with the same three calls in the
							// same order.
							RequirementEngine requirementFacility = (RequirementEngine)_session.getAttribute("thirdparty.requirement.engine." + requirementsAx);
		    				
							if(requirementFacility != null) {
			                	
								// requirement engine specific to the current user
								
								CTraceUtils.trace((short) 3, 
										AppContext.logLevel, 
										true,
										"[thread utils  ]  ",
										"REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
				
	    						// Here _destinationFolder must be numeric, since it identifies the
	    						// external project whose descriptors are read.
	    						directoryMap = requirementFacility.getIssueDescriptor(_session, Integer.parseInt(_destinationFolder));
		    			
	    						_task.setProgress(10);
	    						
	    						childrenMap = requirementFacility.getProjectIssueDescriptors(_session, Integer.parseInt(_destinationFolder));
		    			
	    						_task.setProgress(20);
		    					
	    						issueMap = requirementFacility.getProjectIssueDetails(_session, Integer.parseInt(_destinationFolder));
	    						
	    						_task.setProgress(30);
		    			
							} else {
								
								CTraceUtils.trace((short) 3, 
										AppContext.logLevel, 
										true,
										"[thread utils  ]  ",
										"NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");							
								
								// NO per-user requirement engine in session
								// get the folders
			    				directoryMap = ServiceLocator.getReport(requirementsAx).getIssueDescriptor(_session, Integer.parseInt(_destinationFolder));
			            		
			    				_task.setProgress(10);
			    				
			            		// get the children
			                	childrenMap = ServiceLocator.getReport(requirementsAx).getProjectIssueDescriptors(_session, Integer.parseInt(_destinationFolder));
			        		
			        			_task.setProgress(20);
			        			
			        			// get the project issue details
			                	issueMap = ServiceLocator.getReport(requirementsAx).getProjectIssueDetails(_session, Integer.parseInt(_destinationFolder));
			                	
			                	_task.setProgress(30);
							}
		        			
	    	    			break;
	    	    		}		    	    		
	    	    	}
	    		}
	    	    		        
	        		// Applies to every connector type except 1 and 2, including unhandled ones
	        		// whose map is null; the name changes only when the map holds an entry keyed
	        		// by the destination id as an Integer.
	        		if(_htmlPanelType.equals("4") && AppContext.requirementConnectorTypes[requirementsAx] != 1 &&
	        			AppContext.requirementConnectorTypes[requirementsAx] != 2) {
	        				        		
		        		CNameAndIdArrayDescriptor primaryDir = directoryMap == null ? null : (CNameAndIdArrayDescriptor) directoryMap.get(Integer.parseInt(_destinationFolder));
		        		if(primaryDir != null)
		        			sExternalProjectName = primaryDir.name;
	        		}

	        		CTraceUtils.trace((short) 1, 
	        			AppContext.logLevel, 
	        			true,
	        			"[panel crt sess]  ",
	                    "creating folder " + sExternalProjectName + " in " + _originFolder);
	        		
        			// The returned id, not _destinationFolder, is what the generator receives as
        			// the target; zero or a negative value means creation failed.
        			int destinationFolder = PanelGenerator.createFolderAlt(
        				Integer.parseInt(_originFolder), sExternalProjectName, selectedRequirements, sUserId, keepExisting);

        			if(destinationFolder <= 0) {

        				CTraceUtils.trace((short) 1, 
        					AppContext.logLevel, 
        					true,
        					"[panel gen test]  ",
        					"coudn't create root folder");
            			
            			_task.setError("Coudn't create root folder!");
            			
        				return;
        			} else {

        				// The generator gets both the source id and the created folder id, plus
        				// the directory entry for the source id, which is null when the maps were
        				// not loaded.
        				CTraceUtils.trace((short) 1, 
        						AppContext.logLevel, 
        						true,
        						"[panel crt sess]  ",
        						"destination folder " + destinationFolder);
        				
        				// generate the test specifications
        				
        				sHtmlRetVal = SpecificationGenerator.generateSpecifications(_session, (short) 4, 
        					directoryMap, childrenMap, issueMap, Integer.parseInt(_destinationFolder), 
        					directoryMap == null ? null : (CNameAndIdArrayDescriptor) directoryMap.get(Integer.parseInt(_destinationFolder)), 
        						destinationFolder, selectedRequirements, _requirementFilter, 
        							_requirementView, keepExisting, includeDetails, localization, sUserId, requirementsAx);
        				
        				// return the detailed result
        				_task.setResult(sHtmlRetVal);    				
        			}
	                
	            	return;
			}
			
			if(sOpType == 4) {

				// Mode 4 skips map loading and folder creation and passes both folder ids
				// directly, so progress stays at 2 until the result is set.
				sHtmlRetVal = SpecificationGenerator.aiGenerateSpecifications2(_session, 
					sOpType, Integer.parseInt(_destinationFolder),
					Integer.parseInt(_originFolder), selectedRequirements, 
					_requirementFilter, _requirementView, keepExisting, includeDetails, 
					localization, sUserId, requirementsAx);
				
				// return the detailed result
				_task.setResult(sHtmlRetVal);
				
				return;				
			}
		} catch (Exception exc) {
			// Parse failures, a null panel type and exceptions from the services and generators
			// all end here.
			_task.setError(exc);
		}
	}
}
