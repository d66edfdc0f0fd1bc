/*
 * Builds XML fragments describing bug-tracker projects, folders and defects for report export,
 * from third-party connectors reached through ServiceLocator issue reports and from SQL tables
 * read by runSqlFunction. initIssues or initIssue fills issueTables for a connector index before
 * getFolders or getFolderXml read it. The public available flag gates most getters: once any
 * third-party connector's table is null they return "" until resetInitialized. appendFolder walks
 * a folder tree recursively and getDefectXml renders each defect; both go through runSqlFunction,
 * which picks the row-to-XML formatting by function id and opens and frees its own connection on
 * each call.
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class BugTrackerIssues implements ReportExportable, PresetValues, ReportQueries, ShortSamples {
	/**
	 * One Hashtable per connector index, keyed by Integer project id with ProjectInfo values (as
	 * getFolderXml casts them); slots for connector types 1 and 2 are never filled by the init
	 * methods and stay null.
	 */
	Hashtable[] issueTables;
	/**
	 * Set only by initIssues and cleared by resetInitialized; initIssue reads it but never sets
	 * it.
	 */
	private boolean initialized = false;
	public boolean available = true;
	
	public BugTrackerIssues() {
		// The array length is fixed from nbConnectors at construction, so every connector index
		// passed to the other methods must be below that count.
		issueTables = new Hashtable[AppContext.bugTrackingPropsAlt.nbConnectors];
	}
	
	/////////////////
	// GLOBAL INIT //
	/////////////////
	public void initIssues() {
		// Once initialized is true, this loop skips refreshing and only re-checks each third-party
		// slot for null.
		for (int i = 0; i < AppContext.bugTrackingPropsAlt.nbConnectors; i++) {
			if (AppContext.bugTrackingConnectorTypes[i] == 1 || AppContext.bugTrackingConnectorTypes[i] == 2) continue; //types 1 and 2 have no third-party connector
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "checking if it's necessary to initializing bugtracking issues...");
			if (!initialized) {
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "initializing issues...");
				ServiceLocator.getIssueReport(i).refreshIssues();
				// An exception here leaves the slot at its previous value, which is null on a
				// first run, so the check below then marks the connector unreachable.
				try {
					issueTables[i] = ServiceLocator.getIssueReport(i).getProjectIssues();
				} catch (Exception e) {}
			}
			
			if (issueTables[i] == null) {
				CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "the third-party bugtracking system seems unreachable !");
				// available is set back to true only by resetInitialized. One unreachable connector
				// makes every getter return "" until then.
				available = false;
			}
		}
		
		// Set even if some connectors failed, so a failed connector is not fetched again until
		// resetInitialized clears the flag.
		initialized = true;
	}

	/////////////////
	// SINGLE INIT //
	/////////////////
	public void initIssue(int iBtProps) {
		// Does the same work as one pass of the initIssues loop but leaves initialized untouched,
		// so while initialized is false each call refreshes and refetches this connector.
		if (AppContext.bugTrackingConnectorTypes[iBtProps] == 1 || AppContext.bugTrackingConnectorTypes[iBtProps] == 2) return; //types 1 and 2 have no third-party connector
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "checking if it's necessary to initializing bugtracking issues...");
		if (!initialized) {
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "initializing issues...");
			ServiceLocator.getIssueReport(iBtProps).refreshIssues();
			try {
				issueTables[iBtProps] = ServiceLocator.getIssueReport(iBtProps).getProjectIssues();
			} catch (Exception e) {}
		}

		if (issueTables[iBtProps] == null) {
			CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", "the third-party bugtracking system seems unreachable !");
			available = false;
		}
	}
	
	/**
	 * Makes the next initIssues refetch every third-party connector and re-enables the getters;
	 * issueTables keeps its old contents until that refetch replaces them.
	 */
	public void resetInitialized() {
		initialized = false;
		available = true;
	}
	
	/////////////
	// FOLDERS //
	/////////////
	public String getFolders(int iBtProps) {
		// Emits one folder element per project key in this connector's table, in the Hashtable's
		// enumeration order; each Integer key goes to getFolderXml as a string, which parses it
		// back to an int.
		if (!available) return "";
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = issueTables[iBtProps].keys(); e.hasMoreElements();) {
			sb.append(getFolderXml(iBtProps, ""+((Integer)e.nextElement()).intValue()));
		}
		return sb.toString();
	}
  
	public void appendFolders(StringBuffer sb, HashMap htPositionFolders, HashMap htFolders, HashMap htDefectsFolders) {
		// Only the keys of htPositionFolders are read; each kept id starts a recursive
		// appendFolder that writes that folder and everything under it, in the HashMap's iteration
		// order.
		for (Iterator iterator = htPositionFolders.keySet().iterator(); iterator.hasNext();) {
			int folderId = ((Integer) iterator.next()).intValue();
			if (folderId > 7) { //folder ids up to 7 are skipped
				appendFolder(sb, htFolders, htDefectsFolders, folderId);
			}
		}
	}
	
	public String getFolderXml(int iBtProps, String folderId) {
		if (!available) return "";
		String returnVal ="";
		// The connector types listed in both branches produce the same output, a folder element
		// wrapping the project's custom-field XML; any other type returns "".
		switch (AppContext.bugTrackingConnectorTypes[iBtProps]) {
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
			case 13:
			case 15:
			case 16:
				if (issueTables == null) return "";
				StringBuffer sb = new StringBuffer();
				// parseInt throws NumberFormatException on a non-numeric id; the int is autoboxed
				// to Integer so it matches the table's keys, e.g. "12" looks up key 12.
				ProjectInfo pi = (ProjectInfo) issueTables[iBtProps].get(Integer.parseInt(folderId));
				if (pi != null) {
					String projectId = "" + pi.id;
					sb.append("<folder id=\""+projectId+"\" name=\""+CTextUtils.escapeAttributeString(pi.name)+"\">\n");
					sb.append(getCustomFieldsXml(iBtProps, projectId));
					sb.append("</folder>\n");
					returnVal = sb.toString();
				}
				break;
			case 14:
				if (issueTables == null) return "";
				StringBuffer _sb = new StringBuffer();
				ProjectInfo _pi = (ProjectInfo)issueTables[iBtProps].get(Integer.parseInt(folderId));
				if (_pi != null) {
					String projectId = "" + _pi.id;
					_sb.append("<folder id=\"" + projectId + "\" name=\"" + CTextUtils.escapeAttributeString(_pi.name) + "\">\n");
					_sb.append(this.getCustomFieldsXml(iBtProps, projectId));
					_sb.append("</folder>\n");
					returnVal = _sb.toString();
				}
				break;
		}
		return returnVal;
	}

	
	//recursive method
	public void appendFolder(StringBuffer sb, HashMap htFolders, HashMap htDefectsFolders, int folderId) {
		// Query function 4 writes only the opening folder tag and its description; the closing tag
		// at the end of this method encloses the attachments, defects and subfolders appended in
		// between.
		sb.append(runSqlFunction((short)4, ("SELECT folder_id, folder_name, folder_description"
				+ " FROM table_folder WHERE folder_id=#folder_id#"
				+ " ORDER BY folder_name").replaceFirst("#folder_id#", ""+folderId), "", "", ""));
		sb.append(getFolderAttachments(""+folderId));
		
		//folder's defects
		appendFolderDefects(0, sb, htDefectsFolders, folderId);
		
		//sub folders
		CNameAndIdArrayDescriptor folderDesc = (CNameAndIdArrayDescriptor)htFolders.get(folderId);
		if (folderDesc != null) {
			ArrayList folders = folderDesc.idArray;
			int size = folders.size();
			for (int i = 0; i < size; i++) {
				int subfolderId = ((Integer)folders.get(i)).intValue();
				if (subfolderId != folderId) { //a folder listing itself would loop forever
					appendFolder(sb, htFolders, htDefectsFolders, subfolderId);
				}
			}
		}
		
		// Closes the folder element opened by the function 4 query at the top of this method.
		sb.append("</folder>");
	}
	
	private String getCustomFieldsXml(int iBtProps, String projectId) {
		// A failure while loading the project's issues is logged and leaves customFields empty, so
		// this returns ""; a null or empty result from the connector also yields "".
		if (!available) return "";
		Hashtable customFields = new Hashtable();
		try {
			customFields = ServiceLocator.getIssueReport(iBtProps).getIssuesForProject(projectId);
		}
		catch (Exception e) {
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "could not load defects for project " + projectId + ": " + e.getMessage());
		}
		if (customFields != null && customFields.size() > 0) {
			return BugTrackerXmlFormatter.defectsToXml(iBtProps, customFields);
		}
		else return ""; 
	}

	private void appendFolderDefects(int iBtProps, StringBuffer sb, HashMap htDefectsFolders, int folderId) {
		// htDefectsFolders maps a folder id to a descriptor whose idArray holds Integer defect
		// ids; each is rendered in list order, and a folder with no entry adds nothing.
		CNameAndIdArrayDescriptor defectDesc = (CNameAndIdArrayDescriptor)htDefectsFolders.get(folderId);			
		if (defectDesc != null) {
			ArrayList defects = defectDesc.idArray;
			int size = defects.size();
			for (int i = 0; i < size; i++) {
				sb.append(getDefectXml(iBtProps, ""+((Integer)defects.get(i)).intValue()));
			}
		}
	}
	
	private String getFolderAttachments(String folderId) {
		if (!available) return "";
		// Uses function 100, shared with getDefectAttachments, so both queries must return
		// attachment id, name and hidden in that column order.
		return runSqlFunction((short)100, ("SELECT attachment_id, attachment_name, hidden"
				+" FROM table_folder_attach WHERE folder_id=#folder_id#"
				+" ORDER BY attachment_name").replaceFirst("#folder_id#", folderId), "", "", "");
	}
	
	  //////////////
	  // DEFECTS //
	  /////////////
	public String getDefectXml(int iBtProps, String defectId) {
		if (!available) return "";
		String returnVal = "";
		// Type 1 reads the integrated defect tables with full detail through function 20; type 2
		// reads only the external id from the generic table through function 21; every other type
		// returns "".
		switch (AppContext.bugTrackingConnectorTypes[iBtProps]) {
			case 1:
				// The revision-condition placeholder is replaced with a clause built by SqlEscaper
				// from the current thread index before the defect id is substituted, both with
				// replaceAll because #defect_id# appears twice in this query.
				returnVal = runSqlFunction((short)20, ("SELECT table_def_int.defect_id AS did, defect_name, defect_description, priority, "
					+"       severity, "
					+"       ( "
					+"       SELECT user_name " 
					+ "\t     FROM table_user " 
					+ "\t     WHERE user_id=reporter " 
					+ "\t    ) AS repname, "
					+ "       status, step_to_reproduce, "
					+ "       reproducibility, fix_target_date, fix_target_version, completion_percentage, "
					+ "       fix_type, fix_description, fix_patches, "
					+ "       platform_name, os_name, revision, date_submitted, "
					+ "       ( "
					+ "       SELECT date_submitted " 
					+ "\t     FROM table_def_int, table_def_int_data " 
					+ "\t     WHERE table_def_int.defect_id=table_def_int_data.defect_id " 
					+ "\t     AND table_def_int.defect_id=#defect_id# " 
					+ "\t     AND revision=1 " 
					+ "\t    ) AS creationDate, "
					+ "       closing_date FROM table_def_int, table_def_int_data "
					+ "       LEFT JOIN table_platform on table_def_int_data.platform_id=table_platform.platform_id "
					+ "       LEFT JOIN table_os on table_def_int_data.os_id=table_os.os_id, "
					+ "    table_def_int_data_tag "
					+ " WHERE 1=1 #condition_current_revision_defint# AND table_def_int.defect_id=#defect_id#").replaceAll("#condition_current_revision_defint#", SqlEscaper.defectRevisionCondition(""+AppContext.getThreadIndex())).replaceAll("#defect_id#", toDefectIdLiteral(defectId)), iBtProps, "", "", "");
				break;
			case 2:
				returnVal = runSqlFunction((short)21, "SELECT defect_id, external_id FROM table_def_generic WHERE defect_id=#defect_id#".replaceFirst("#defect_id#", toDefectIdLiteral(defectId)), iBtProps, "", "", "");
				break;
		}
		return returnVal;
	}
	
	public String getDefectAttachments(String defectId) {
		if (!available) return "";
		return runSqlFunction((short)100, ("SELECT attachment_id, attachment_name, hidden"
				+" FROM table_def_int_attach WHERE defect_id=#defect_id#"
				+" ORDER BY attachment_name").replaceFirst("#defect_id#", toDefectIdLiteral(defectId)), "", "", "");
	}
	
	public String getDefectAssignees(String defectId) {
		if (!available) return "";
		return runSqlFunction((short)101, ("SELECT user_id, user_name"
				+" FROM table_user, table_def_int_assigned_to WHERE defect_id=#defect_id# AND table_def_int_assigned_to.assigned_to=table_user.user_id"
				+" ORDER BY user_name").replaceFirst("#defect_id#", toDefectIdLiteral(defectId)), "", "", "");
	}
	
	/**
	 * Parsing and re-printing limits the text placed in the SQL to an int literal, e.g. " 042 "
	 * becomes "42"; a non-numeric id throws NumberFormatException before any query runs.
	 */
	private static String toDefectIdLiteral(String defectId) {
		return String.valueOf(Integer.parseInt(defectId.trim()));
	}
	
	

	////////////////////////////
	// SQL FUNCTIONS RUNNER  //
	///////////////////////////
	//sequences without bugtracking connector index
	public String runSqlFunction(short functionId, String sqlSeq, String commentBetween, String commentBefore, String commentAfter) {
		// Passes connector index 0, so callers of this overload get the connector type of index 0
		// in any defect elements rendered.
		return runSqlFunction(functionId, sqlSeq, 0, commentBetween, commentBefore, commentAfter);
	}
	
	//sequences to run
	public String runSqlFunction(short functionId, String sqlSeq, int iBtProps, String commentBetween, String commentBefore, String commentAfter) {
		// The result is commentBefore, then whatever the chosen function appended, then
		// commentAfter; if an exception stops the query, the partial output is still returned
		// after the error is logged and a restart prompt is raised.
		StringBuffer sb = new StringBuffer();
		
		sb.append(commentBefore);
		
		ResultSet rs = null;
		Connection con = null;
		Statement st= null;
		
		try {
			//JDBC
			con = AppContext.connectionFactory.getConnection();
			st = con.createStatement();

				switch (functionId) {
					case 4:
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_GETFOLDER...");
						rs = st.executeQuery(sqlSeq);
						if (rs.next()) {
							sb.append("<folder id=\""+rs.getInt(1)+"\" name=\""+CTextUtils.escapeAttributeString(rs.getString(2))+"\">\n");
							sb.append("<description><![CDATA["+CConversionUtils.pseudoHtmlToHtml(rs.getString(3), false)+"]]></description>\n");
						}
						break;
					case 6:
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_GETFOLDER_DEFECTS...");
						rs = st.executeQuery(sqlSeq);
						while (rs.next()) {
							// Each row's first column is a defect id that is rendered again
							// through getDefectXml, which opens another connection while this
							// result set is still open.
							sb.append(getDefectXml(iBtProps, rs.getString(1)));
						}
						break;
					case 21:
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_GETDEFECTS_GENERIC...");
						rs = st.executeQuery(sqlSeq);
						while (rs.next()) {
							// The url replaces the first "bug_id" in this connector's urlPattern
							// with the external id, e.g. pattern "show?id=bug_id" and external id
							// "123" give "show?id=123", which is then URL- and attribute-escaped.
							sb.append("<defect cId=\""+AppContext.bugTrackingConnectorTypes[iBtProps]+"\" id=\""+rs.getInt(1)+"\" externalId=\""+CTextUtils.escapeAttributeString(rs.getString(2))+"\" url=\""+CTextUtils.escapeAttributeString(CTextUtils.escapeURLString(AppContext.bugTrackingPropsAlt.urlPattern[iBtProps].replaceFirst("bug_id", rs.getString(2))))+"\""+"/>");
						}
						break;
					case 20:
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_GETDEFECTS_INTEGRATED...");
						rs = st.executeQuery(sqlSeq);
						while (rs.next()) {
							// Columns are read by position and must match the type 1 SELECT in
							// getDefectXml: 1 id, 2 name, 3 description, 4 priority, 5 severity, 6
							// reporter name, 7 status, 8 steps, 9 reproducibility, through 21
							// closing date; reordering that SELECT changes these values.
							sb.append("<defect cId=\""+AppContext.bugTrackingConnectorTypes[iBtProps]+"\" id=\""+rs.getInt(1)+"\" name=\""+CTextUtils.escapeAttributeString(rs.getString(2))+"\"" 
									+" priority=\""+rs.getShort(4)+"\" severity=\""+rs.getShort(5)+"\" reporter=\""+CTextUtils.escapeAttributeString(rs.getString(6))+"\" status=\""+rs.getShort(7)+"\" reproducibility=\""+rs.getShort(9)+"\" fix_target_date=\""+CTextUtils.escapeAttributeString(rs.getString(10))+"\" fix_target_version=\""+CTextUtils.escapeAttributeString(rs.getString(11))+"\" completion_percentage=\""+CTextUtils.escapeAttributeString(rs.getString(12))+"\" fix_type=\""+rs.getShort(13)+"\" fix_patches=\""+CTextUtils.escapeAttributeString(rs.getString(15))+"\" platform_name=\""+CTextUtils.escapeAttributeString(rs.getString(16))+"\" os_name=\""+CTextUtils.escapeAttributeString(rs.getString(17))+"\" revision=\""+rs.getInt(18)+"\" date=\""+rs.getString(19)+"\" creation_date=\""+rs.getString(20)+"\" closing_date=\""+rs.getString(21)+"\"" 
									+ ">\n");
							// Text fields go through pseudoHtmlToHtml and are wrapped in CDATA, so
							// they are not attribute-escaped like the values above.
							sb.append("<description><![CDATA["+CConversionUtils.pseudoHtmlToHtml(rs.getString(3), false)+"]]></description>\n");
							sb.append("<stepToReproduce><![CDATA["+CConversionUtils.pseudoHtmlToHtml(rs.getString(8), false)+"]]></stepToReproduce>\n");
							sb.append("<fixDescription><![CDATA["+CConversionUtils.pseudoHtmlToHtml(rs.getString(14), false)+"]]></fixDescription>\n");
							//defect_attachments
							sb.append(getDefectAttachments(rs.getString(1)));
							//defect_assignees
							sb.append(getDefectAssignees(rs.getString(1)));
							sb.append(ServiceLocator.getSelectEngine().getBugLinks(rs.getString(1)));
							sb.append("<fixedIn>\n");
							sb.append(ServiceLocator.getSelectEngine().getFixedInVersionsXml(rs.getString(1)));
							sb.append("</fixedIn>\n");
							sb.append("<foundIn>\n");
							sb.append(ServiceLocator.getSelectEngine().getFoundInVersionsXml(rs.getString(1)));
							sb.append("</foundIn>\n");
							sb.append("<campaignSessions>\n");
							sb.append(ServiceLocator.getSelectEngine().getBugCampaignSessions((short) iBtProps, rs.getString(1)));
							sb.append("</campaignSessions>\n");
							sb.append("<requirements>\n");
							sb.append(ServiceLocator.getSelectEngine().getRequirementsXml(AppContext.defaultRequirementType, rs.getString(1)));
							sb.append("</requirements>\n");
							sb.append("</defect>\n");
						}
						break;
						
					case 100:
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_GETATTACHMENTS...");
						rs = st.executeQuery(sqlSeq);
						while (rs.next()) {
							sb.append("<attachment id=\""+rs.getInt(1)+"\" name=\""+CTextUtils.escapeAttributeString(rs.getString(2))+"\" hidden=\""+rs.getString(3)+"\" />\n");
						}
						break;
					case 101:
						CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "executing query FUNCTION_GETASSIGNEDTO...");
						rs = st.executeQuery(sqlSeq);
						while (rs.next()) {
							sb.append("<assigned_to id=\""+rs.getInt(1)+"\" name=\""+CTextUtils.escapeAttributeString(rs.getString(2))+"\"/>\n");
						}
						break;
					default:
						CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "SQL Function Id "+functionId+" not found !");
					}
					
					
				
			//close JDBC resources
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqle.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
			if (st != null) {
				try {
					st.close();
				}
				catch (SQLException sqle) {
					CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqle.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		catch (SQLException sqle) {
			// SQL errors also log the full query text, which is not logged for other exceptions.
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqle.getMessage());
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + sqlSeq);
			sqle.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
		}
		catch (Exception e) {
			CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			e.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
		}
		finally {
			// The result set and statement are closed here as well as at the end of the try block,
			// so they are closed even when an exception skipped that earlier close.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqle.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}	
			if (st != null) {
				try {
					st.close();
				}
				catch (SQLException sqle) {
					CTraceUtils.trace((short)1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqle.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
			}
		}
		
		sb.append(commentAfter);
  	
		// The connection is freed once per call, after the finally block and the trailing comment.
		AppContext.connectionFactory.freeConnection(con);
		
		return sb.toString();
	}
}
