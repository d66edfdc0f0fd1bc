/*
 * Serves folder-tree navigation, campaign-session progress lists and the data behind Excel
 * reports, all through one query runner. runMapQuery runs a SQL string and turns each row into a
 * descriptor keyed by the integer in column 1, in row order; a numeric query id decides which
 * columns are read. The other methods build SQL, call it and combine the maps. The folder methods
 * share the folderParents and folderNames caches, which loadFolderMaps fills lazily, and walk
 * upward from a folder toward its root. The session methods parse a filter string into SQL
 * conditions, fetch matching session ids as XML, then emit an XML list with computed icons and
 * counts, while the export methods gather several maps and hand them to ExcelReportGenerator.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.descriptor.CIdAndNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xstudio.sql.tree.descriptor.CRequirementDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameDescriptor;
import com.zenrano.xcommon.type.descriptor.CResultsDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Instance state is the two folder caches and caseCount, so callers sharing one instance share
 * those maps, and isDescendantOf and isDescendantOfAny replace folderParents on every call.
 */
public class TuService implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {
	
/**
 * Written for each row by query id 1071 in runMapQuery, so after that call it holds the case count
 * of the last row read; with no rows it keeps its previous value.
 */
private int caseCount;
/**
 * Maps a folder id (Integer key) to a CIdDescriptor whose id is the parent folder id, as filled by
 * query id 1000; null until loadFolderMaps or a descendant check runs.
 */
public HashMap folderParents;
/**
 * Maps a folder id to a CNameDescriptor holding the folder name, filled by query id 1001; lookups
 * must use int or Integer keys because runMapQuery boxes column 1.
 */
public HashMap folderNames;

/**
 * Rebuilds both folder caches from table_folder with two separate queries, each on its own
 * connection; a failed query leaves an empty or partial map rather than null, because runMapQuery
 * returns its map even after an error.
 */
public void loadFolderMaps(){
	
	//Preparing parents
						
	folderParents = runMapQuery((short) 1000, // id2parentid
			
			"SELECT folder_id, folder_id_2 FROM table_folder");	
		
	//Preparing name map...
	
	folderNames = runMapQuery((short) 1001,  // id2name
			
			"SELECT folder_id, folder_name FROM table_folder");
	
	
}


	
/**
 * Builds a slash-separated path from the topmost named ancestor down to the folder itself. For
 * example, folder 7 named "c" whose parent is 5 "b", whose parent is 2 "a", whose parent is 1
 * named "na", gives "a/b/c"; the "na" folder and anything above it are left out.
 */
public String getFolderPath(int folder_id){
		
		StringBuffer out = new StringBuffer();
				
		
		// The caches are loaded only when one of them is null; an existing but stale cache is used
		// as is, which is what getFolderPathRefreshed is for.
		if(folderParents==null || folderNames==null){

			loadFolderMaps();
			
		}
		
		
		// The folder's own name comes first; if the id has no entry in folderNames, the lookup
		// gives null, dereferencing it throws, and the catch logs and returns an empty string.
		try{

			CNameDescriptor folderDescriptor = (CNameDescriptor)folderNames.get(folder_id);

			out.append(folderDescriptor.name);
			
		}catch(Exception e){
			
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "folderId " + folder_id + " not in referenced folders: " + folderNames);
			
			return out.toString(); //not managed to be found

		}
		
		// Each pass finds the current folder's parent and prepends the parent's name. The walk
		// stops when no parent is recorded, when the parent is named "na", or when a folder lists
		// itself as its parent, which would otherwise loop forever.
		while(true){
		
			CIdDescriptor n = (CIdDescriptor)folderParents.get(folder_id);
			
			 if(n == null){
				 
				 break; //reached root
				 
			 }else{
				 
				 CNameDescriptor d = (CNameDescriptor)folderNames.get(n.id);
				 
				 if(d.name.equals("na") || folder_id == n.id){
					 
					 break; //reached root
					 
				 }else{
					 
					 // Prepending keeps the path in root-to-leaf order even though the walk goes
					 // from leaf to root.
					 out.insert(0, d.name + "/");
					 
				 }
				 
				 folder_id = n.id;
				 				 
			 }
		
		}
		
		return out.toString();

	}	

/**
 * Forces a reload of both caches before building the path, so renames or moves made since the last
 * load show up; each call costs two full table_folder queries.
 */
public String getFolderPathRefreshed(int folderId){

	loadFolderMaps();

	return getFolderPath(folderId);

}

/**
 * Resolves a slash-separated folder path to an id by going down from rootId one segment at a time
 * through the select engine, without using the caches. For example, "A/B" under root 5 looks up
 * "A" with parent 5, say id 20, then "B" with parent 20, say id 31, and returns 31.
 */
public static int findFolderId(String path, int rootId){
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "getting id of folder " + path + "...");
	
	// A blank or whitespace-only path means the root itself and returns rootId unchanged.
	if(path.trim().length()>0){

		// Leading or doubled slashes produce empty segments, which are looked up as empty names
		// like any other segment.
		String[] folders = path.trim().split("/");

		int parentId = rootId;
		
		for(int i=0;i<folders.length;i++){

			// Each segment is trimmed, has forbidden characters replaced and is cut to 128
			// characters, so it only matches a stored name that went through the same
			// normalisation.
			String name = CTextUtils.left(CTextUtils.replaceForbiddenCharacters(folders[i].trim()), 128);

			int id = ServiceLocator.getSelectEngine().findIdByNameInParent("table_folder", "folder_name", name, "folder_id_2",  parentId + "");
			
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "- folder name=" + name+ " id="+id);
			
			// A result of 0 or below for any segment ends the search with -1, and the remaining
			// segments are not tried.
			if(id<=0){
				
				return -1; //not found anymore

			}else{
				parentId=id;
			}
		}
		
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "returning id=" + parentId+ "...");
		
		return parentId;
	}else{
		return rootId;
	}
}
	
/**
 * Returns a folder's ancestor ids as strings, ordered from the direct parent upward, and leaves
 * out the parent at which the walk stops. With 7→5→2→1 and folder 1 named "na",
 * getAncestorIds("7") yields ["5","2"].
 */
public Vector getAncestorIds(String id){
		
	Vector output = new Vector();
		
	// Reloads when either map is null or when both are empty; one empty map next to a filled one
	// does not trigger a reload.
	if(folderParents==null || folderNames==null 
		|| (folderParents.size()==0 && folderNames.size()==0)) loadFolderMaps();
		
	// The id is parsed as a decimal int, so a non-numeric string throws NumberFormatException to
	// the caller.
	int folder_id = Integer.parseInt(id);

	// Uses the same stop rules as getFolderPath: no parent entry, a parent named "na", or a folder
	// that is its own parent.
	while(true){
		
		CIdDescriptor n = (CIdDescriptor)folderParents.get(folder_id);
		
		
		 if(n == null){
			 
			 break; //reached root
			 
		 }else{
			 
			 CNameDescriptor d = (CNameDescriptor)folderNames.get(n.id);
			 
			 if(d.name.equals("na") || folder_id == n.id){
				 
				 break; //reached root
				 
			 }else{
				 
				 output.add("" + n.id);
				 
			 }
			 
			 folder_id = n.id;
					 
		 }
		
	}
	

		
		return output;
		
	}

	
	/**
	 * Reports whether ancestorId lies on the parent chain of id. It reloads folderParents from the
	 * database on every call, replacing the shared cache, but leaves folderNames alone.
	 */
	public boolean isDescendantOf(String id, String ancestorId){
		
		folderParents = runMapQuery((short) 1000, // id2parentid
				
				"SELECT folder_id, folder_id_2 FROM table_folder");	
		
		int folderId = Integer.parseInt(id);
		
		int ancestor = Integer.parseInt(ancestorId);

		// With 40→31→20→5, isDescendantOf("40","20") checks 31, then 20, and returns true;
		// isDescendantOf("40","99") reaches 5 and returns false.
		while(true){
			
			CIdDescriptor n = (CIdDescriptor)folderParents.get(folderId);
			
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "testing new parent=" + n);
			
			 if(n==null){
				
				break; //reached root
				
			 }else{
				 
				int parentId = n.id;
				 
				// Any parent id of 13 or less ends the walk with false. This test runs before the
				// ancestor comparison, so an ancestorId of 13 or below never yields true.
				if(parentId<=13){
					
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "went up to root parent=" + parentId + " without encountering " + ancestor);
					
					return false;
				}
				
				if(parentId==ancestor) {
					
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "parent=" + ancestor + " parent of " + id);
					
					return true;
				}
				 
				 folderId = parentId;
				 
			 }
			
		}

		// Reached only when a folder on the chain has no parent entry.
		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "no more parent");
		
		return false;
		
	}

	
	/**
	 * Works like isDescendantOf, but succeeds when any id in the delimited list is on the parent
	 * chain; folderParents is again reloaded on each call.
	 */
	public boolean isDescendantOfAny(String id, String ancestorsIds){
		
		folderParents = runMapQuery((short) 1000, // id2parentid
				
				"SELECT folder_id, folder_id_2 FROM table_folder");	
		
		int folderId = Integer.parseInt(id);
		
		// Matching relies on the vector holding Integer values, since contains compares a boxed
		// int by equals.
		Vector ancestors = CConversionUtils.delimitedStringToIntegerVector(ancestorsIds);

		while(true){
			
			CIdDescriptor n = (CIdDescriptor)folderParents.get(folderId);
			
			CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "testing new parent=" + n);
			
			 if(n==null){
				
				break; //reached root
				
			 }else{
				 
				 int parentId = n.id;
				 
				 // Uses the same threshold of 13 as isDescendantOf and checks it before the list,
				 // so listed ids of 13 or below are never matched.
				 if(parentId<=13){
					
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "went up to root parent=" + parentId + " without encountering any of " + ancestors);
					
					return false;
				 }
				 
				if(ancestors.contains(parentId)){
					
					CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "one of parents "+ ancestors +" parent of " + id);
					
					return true;
					
				}
				 
				 folderId = parentId;
				 
			 }
			
		}

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "no more parent");
		
		return false;
		
	}
	
	/**
	 * Walks up from a folder and returns the id at which the chain ends. A folder with no parent
	 * entry is its own root; otherwise the result is the first parent named "na" or the first
	 * folder that is its own parent. With 7→5→2→1 and folder 1 named "na", getRootId("7") returns
	 * 1.
	 */
	public int getRootId(String id){
		
		// Unlike getAncestorIds, this reloads when either map is null or either map is empty.
		if(folderParents==null || folderNames==null 
			|| folderParents.size()==0 || folderNames.size()==0)
			loadFolderMaps();
		
		int folder_id = Integer.parseInt(id);

		CIdDescriptor n;

		while(true){
			
			n = (CIdDescriptor)folderParents.get(folder_id);
			
			 // Returning folder_id here differs from the break below, after which the parent's id
			 // is returned.
			 if(n == null){
				 
				 return folder_id; //reached root
				 
			 }else{
				 
				 // The parent needs a name entry, because its name is read to test for "na".
				 CNameDescriptor d = (CNameDescriptor)folderNames.get(n.id);
				 
				 if(d.name.equals("na") || folder_id == n.id){
					 
					 break; //reached root
					 
				 }
				 
				 folder_id = n.id;
						 
			 }
			
		}
				
		return n.id;
		
	}

/**
 * Turns ids 1–9 and 11–13 into short codes through a fixed table; 10 and every other id give -1.
 * For example, 3 becomes 4 and 8 becomes 3, so the codes do not follow the ids in order.
 */
public short mapFolderType(int folderId){
		
		short out = -1;
		
		switch(folderId){
			
		case 1:
			out = 1;
			break;
		case 2:
			out = 2;
			break;
		case 3:
			out = 4;
			break;
		case 4:
			out = 5;
			break;
		case 5:
			out = 7;
			break;
		case 6:
			out = 8;
			break;
		case 7:
			out = 9;
			break;
		case 8:
			out = 3;
			break;
		case 9:
			out = 6;
			break;
		case 11:
			out = 10;
			break;
		case 12:
			out = 11;
			break;
		case 13:
			out = 12;
			break;
		}
			
		return out;
	}

    /**
     * Chains getRootId and mapFolderType, so the id where the folder's chain ends decides the
     * code; an end id outside the table gives -1.
     */
    public short mapFolderTypeOf(String folderId) {
		
		return mapFolderType(getRootId(folderId));
		
	}

	/**
	 * Builds an XML list of campaign sessions without a schedule that match a filter, with counts
	 * and an icon for each. argument goes to the select engine to choose the sessions, and
	 * argument2 holds the filter expressions; an empty or null argument returns an empty list at
	 * once.
	 */
	public String getCampaignSessionsXmlCaseSensitive(String argument, String argument2) {
		
		// argument2 is the query string
		
		if(argument==null || argument.length()==0) return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";
		
		StringBuffer output = new StringBuffer();
		
		output.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");
		
		String cosenstivitiveContainMode = "";
		
		String caseSensitiveContainId = "";
		
		Vector operatorsIds = new Vector();
		
		Vector statusIds = new Vector();

		Vector notStartDates = new Vector();
		
		Vector notStartDatesId = new Vector();
		
		Vector notStopDates = new Vector();
		
		Vector notStopDatesId = new Vector();
		
		Vector sutIds = new Vector();
		
		// argument2 must be non-null here, since it is trimmed directly.
		String input = argument2.trim();

		// parseExpressionParts takes one field/mode/value expression off the front of input, fills
		// the three buffers and returns the rest, so the loop ends when the remainder is empty or
		// null.
		while(input!=null && input.length()>0){

			StringBuffer field = new StringBuffer();
			StringBuffer mode = new StringBuffer();
			StringBuffer value= new StringBuffer();

			input = SqlFilterBuilder.parseExpressionParts(input, field, mode, value);

			String fieldString = field.toString();
			String modeString = mode.toString();
			String valueString = value.toString();
			
			// Only the last plain_text_cs expression is kept. Operator, status and sut values
			// accumulate, and each start_date or stop_date expression is kept as a mode/value
			// pair.
			if(fieldString.equalsIgnoreCase("plain_text_cs")){

				cosenstivitiveContainMode = modeString;

				caseSensitiveContainId = valueString;

			}else if(fieldString.equalsIgnoreCase("operator")){

				operatorsIds.addAll(CConversionUtils.delimitedStringToIntegerVector(valueString));

			}else if(fieldString.equalsIgnoreCase("status")){

				statusIds.addAll(CConversionUtils.delimitedStringToIntegerVector(valueString));

			}else if(fieldString.equalsIgnoreCase("start_date")){

				notStartDates.add(modeString);

				notStartDatesId.add(valueString);

			}else if(fieldString.equalsIgnoreCase("stop_date")){

				notStopDates.add(modeString);

				notStopDatesId.add(valueString);

			}else if(fieldString.equalsIgnoreCase("sut")){

				sutIds.addAll(CConversionUtils.delimitedStringToIntegerVector(valueString));

			}else{
				// Unknown field names are reported on standard error and otherwise ignored.
				System.err.println("invalid fieldName: " + fieldString);
			}
			
		}
		
		
		StringBuffer criteriaCondition = new StringBuffer();
		
		
		// The text filter applies only in CONTAINS mode with a non-empty value, and it ORs LIKE
		// matches over name, introduction, conclusion and context. Every fragment starts with AND,
		// so the engine has to place it after a condition of its own.
		if(caseSensitiveContainId.length()>0 && cosenstivitiveContainMode.equalsIgnoreCase("CONTAINS")){
			
			criteriaCondition.append("AND (");
			
			criteriaCondition.append("campaign_session_name LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append("OR introduction LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append("OR conclusion LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append("OR context LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append(") ");
		}

		
		if(operatorsIds.size()>0) {
			SqlFilterBuilder.appendStringInClause(criteriaCondition, "user_id", operatorsIds);
		}

		
		if(statusIds.size()>0) {
			SqlFilterBuilder.appendStringInClause(criteriaCondition, "campaign_session_status", statusIds);
		}
		
		
		// Date conditions are appended in pairs, mode i with value i; the parser adds to both
		// vectors together, so their sizes match.
		if(notStartDates.size()>0 && notStartDatesId.size()>0) {
			
			for(int i=0;i<notStartDates.size();i++) {
				SqlFilterBuilder.appendDateCondition(criteriaCondition, "campaign_session_startDate", (String)notStartDates.elementAt(i), (String)notStartDatesId.elementAt(i));
			}
				
		}
		
		
		if(notStopDates.size()>0 && notStopDatesId.size()>0) {
			
			for(int i=0;i<notStopDates.size();i++) {
				SqlFilterBuilder.appendDateCondition(criteriaCondition, "campaign_session_stopDate", (String)notStopDates.elementAt(i), (String)notStopDatesId.elementAt(i));
			}
				
		}
		
		if(sutIds.size()>0) {
			SqlFilterBuilder.appendStringInClause(criteriaCondition, "sut_id", sutIds);
		}
		
		
		String condition = criteriaCondition.toString();
				
		// The select engine returns XML, and the id attribute of each object element becomes an
		// Integer session id; a non-numeric id throws NumberFormatException.
		Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getCampaignSessionIdsXml(argument, condition));
		
		NodeList sessionObjs = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//object/@id");
				
		Vector sessionIds = new Vector();

		for (int i = 0; i < sessionObjs.getLength(); i++) {
            
			int id = java.lang.Integer.parseInt(sessionObjs.item(i).getNodeValue());
			
			sessionIds.add(id);
			
		}
	
		HashMap map = new HashMap();
		
		HashMap instanceCountMap = new HashMap();
		
		HashMap caseCountMap = new HashMap();

		
		// The three queries differ by database type only in the null test on schedule_id: types 1
		// and 4 use ISNULL(...), and types 2 and 3 use IS NULL. Any other type leaves all three
		// maps empty, so the result is an empty list.
		switch(AppContext.databaseType){

		case 1:
		case 4:

			// Query 1038 yields one CampaignSessionProgress per session. The inner select also
			// groups by test_estimatedTime, so each outcome count can be multiplied by a single
			// estimate and divided by 1000, and the outer select then sums those rows per session.
			// Rows come by descending session id, and the LinkedHashMap keeps that order for the
			// output.
			map = runMapQuery((short) 1038, // progress

					"SELECT campaign_session_id, campaign_session_name, startDate, stopDate, runStat,        SUM(success), SUM(failure), SUM(indefinite), SUM(notExecuted),        SUM(notExecutable), SUM(successTime), SUM(failureTime), SUM(indefiniteTime), SUM(notExecutedTime), SUM(notExecutableTime),        locked, status FROM    (   SELECT table_sess.campaign_session_id, campaign_session_name,           campaign_session_startDate AS startDate, campaign_session_stopDate AS stopDate,            campaign_session_status AS runStat, test_estimatedTime,           SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success,           SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure,           SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite,           SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notExecuted,           SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notExecutable, \t       SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS successTime, \t       SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS failureTime, \t       SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS indefiniteTime, \t       SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS notExecutedTime, \t       SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS notExecutableTime,           table_sess.locked, table_sess.status    FROM table_sess LEFT JOIN table_exec ON table_sess.campaign_session_id = table_exec.campaign_session_id \t\t\t\t    LEFT JOIN table_case ON table_exec.case_id = table_case.case_id \t\t\t\t    LEFT JOIN table_test ON table_case.test_id = table_test.test_id    WHERE #session_ids#    AND ISNULL(schedule_id)    GROUP BY table_sess.campaign_session_id, campaign_session_name, campaign_session_startDate, campaign_session_stopDate, campaign_session_status, test_estimatedTime, table_sess.locked, table_sess.status    ) tmp GROUP BY campaign_session_id, campaign_session_name, startDate, stopDate, runStat, locked, status ORDER BY campaign_session_id DESC".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			// Query 1000 is reused as an id-to-id map here: the CIdDescriptor's id holds the
			// session's instance count, not a parent id.
			instanceCountMap = runMapQuery((short) 1000,

					"SELECT table_instance.campaign_session_id, COUNT(*) AS nbInstances FROM table_instance, table_sess WHERE table_instance.campaign_session_id = table_sess.campaign_session_id AND #session_ids# AND ISNULL(schedule_id) GROUP BY table_instance.campaign_session_id".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			// Counts the distinct test cases of the session's campaign through table_test_camp; as
			// with instanceCountMap, the count is held in the descriptor's id.
			caseCountMap = runMapQuery((short) 1000,

					"SELECT campaign_session_id, COUNT(DISTINCT case_id) AS nbCases FROM table_sess, table_test_camp, table_case WHERE table_sess.campaign_id = table_test_camp.campaign_id AND #session_ids# AND ISNULL(schedule_id) AND table_test_camp.test_id = table_case.test_id GROUP BY campaign_session_id".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			break;			

		case 2:
		case 3:

			map = runMapQuery((short) 1038, // progress

					"SELECT campaign_session_id, campaign_session_name, startDate, stopDate, runStat,        SUM(success), SUM(failure), SUM(indefinite), SUM(notExecuted),        SUM(notExecutable), SUM(successTime), SUM(failureTime), SUM(indefiniteTime), SUM(notExecutedTime), SUM(notExecutableTime),        locked, status FROM    (   SELECT table_sess.campaign_session_id, campaign_session_name,           campaign_session_startDate AS startDate, campaign_session_stopDate AS stopDate,            campaign_session_status AS runStat, test_estimatedTime,           SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success,           SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure,           SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite,           SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notExecuted,           SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notExecutable, \t       SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS successTime, \t       SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS failureTime, \t       SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS indefiniteTime, \t       SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS notExecutedTime, \t       SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS notExecutableTime,           table_sess.locked, table_sess.status    FROM table_sess LEFT JOIN table_exec ON table_sess.campaign_session_id = table_exec.campaign_session_id \t\t\t\t    LEFT JOIN table_case ON table_exec.case_id = table_case.case_id \t\t\t\t    LEFT JOIN table_test ON table_case.test_id = table_test.test_id    WHERE #session_ids#    AND schedule_id IS NULL    GROUP BY table_sess.campaign_session_id, campaign_session_name, campaign_session_startDate, campaign_session_stopDate, campaign_session_status, test_estimatedTime, table_sess.locked, table_sess.status    ) tmp GROUP BY campaign_session_id, campaign_session_name, startDate, stopDate, runStat, locked, status ORDER BY campaign_session_id DESC".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			instanceCountMap = runMapQuery((short) 1000,

					"SELECT table_instance.campaign_session_id, COUNT(*) AS nbInstances FROM table_instance, table_sess WHERE table_instance.campaign_session_id = table_sess.campaign_session_id AND #session_ids# AND schedule_id IS NULL GROUP BY table_instance.campaign_session_id".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			caseCountMap = runMapQuery((short) 1000,

					"SELECT campaign_session_id, COUNT(DISTINCT case_id) AS nbCases FROM table_sess, table_test_camp, table_case WHERE table_sess.campaign_id = table_test_camp.campaign_id AND #session_ids# AND schedule_id IS NULL AND table_test_camp.test_id = table_case.test_id GROUP BY campaign_session_id".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			break;

		default:
			break;
		}
		
		Set sessionKeys = map.keySet();
		
		Iterator iterator = sessionKeys.iterator(); 
		
		// Writes one object element per session, in map order.
		while(iterator.hasNext()) { 
						
			Integer myKey = (Integer)iterator.next(); 
						
			CampaignSessionProgress sessionProgress = (CampaignSessionProgress) map.get(myKey);

			String mainIcon = "CAMPAIGNSESSION";
			
			// The icon name has three parts: status 10, 20 or 30 picks the base, run status 1–5
			// adds a suffix, and locked 1 or 2 picks the tree suffix. Status 20, run status 2 and
			// locked 1 give CAMPAIGNSESSION_STATUS_ACKNOWLEDGED_RUNNING_FROZEN_TREE; values not
			// listed fall back to CAMPAIGNSESSION, no suffix and _TREE.
			switch(sessionProgress.status){
			
			case 10:
				mainIcon="CAMPAIGNSESSION_STATUS_NEW";
				break;
			case 20:
				mainIcon="CAMPAIGNSESSION_STATUS_ACKNOWLEDGED";
				break;
			case 30:
				mainIcon="CAMPAIGNSESSION_STATUS_APPROVED";
				break;
			default:
				break;
			}
			
			String secondIcon = "";
			
			switch(sessionProgress.runStatus){
			
			case 1:
				secondIcon = "_INITIALIZED";
				break;
			case 2:
				secondIcon = "_RUNNING";
				break;
			case 3:
				secondIcon = "_PAUSED";
				break;
			case 4:
				secondIcon = "_TERMINATED";
				break;
			case 5:
				secondIcon = "_ARMED";
				break;
			default:
				break;
			}
			
			String thirdIcon = "_TREE";

			if(sessionProgress.locked==1){//Campaign frozen !
				thirdIcon = "_FROZEN_TREE";
			}else if(sessionProgress.locked==2){
				thirdIcon = "_SIGNED_TREE";
			}
			
			String icon = mainIcon + secondIcon + thirdIcon;
			
			int instanceNb = 0;
			
			// A session with no instance rows counts as one instance, so its planned total is
			// still its case count.
			if(instanceCountMap.get(myKey)!=null){
				instanceNb = ((CIdDescriptor)instanceCountMap.get(myKey)).id;
			}else{
				instanceNb=1;
			}
			
			int caseNb = 0;
			
			if(caseCountMap.get(myKey)!=null){
				caseNb = ((CIdDescriptor)caseCountMap.get(myKey)).id;
			}else{
				caseNb=0;
			}
			
			// The not-executed count from SQL is replaced by planned runs minus recorded outcomes.
			// For example, 3 instances × 10 cases = 30, minus 12 success, 5 failure, 2 indefinite
			// and 1 not executable, leaves 10; a negative result is clamped to 0.
			sessionProgress.nbNotExecuted = instanceNb * caseNb - sessionProgress.nbSuccess - sessionProgress.nbFailure - sessionProgress.nbIndefinite - sessionProgress.nbNotExecutable;
			
			if(sessionProgress.nbNotExecuted <0) sessionProgress.nbNotExecuted = 0;
    		
    		// Only the name is escaped for the attribute; dates and numbers are written as read,
    		// and a null date string is written as the text "null".
    		output.append("<object " +
    				"id=\""+ myKey +"\" " +
    				"icon=\""+ icon + "\" " +
    				"formattedId=\"" + ExportScope.formatId((short) 9, myKey.intValue())+ "\" " +
    				"name=\""+ CTextUtils.escapeAttributeString(sessionProgress.name)+ "\" " +
    				"startDate=\""+ sessionProgress.startDate+ "\" " +
    				"stopDate=\""+ sessionProgress.stopDate+ "\" " +
    				"runStatus=\""+ sessionProgress.runStatus+ "\" " +
    				"status=\""+ sessionProgress.status +"\" " +
    				"freeze=\""+ sessionProgress.locked +"\" " +
    				"nbS=\""+ sessionProgress.nbSuccess +"\" " +
    				"nbF=\""+ sessionProgress.nbFailure +"\" " +
    				"nbR=\""+ sessionProgress.nbIndefinite +"\" " +
    				"nbNE=\""+ sessionProgress.nbNotExecuted +"\" " +
    				"nbNA=\""+ sessionProgress.nbNotExecutable +"\" " +
					"nbST=\""+ sessionProgress.successTime +"\" " +
					"nbFT=\""+ sessionProgress.failureTime +"\" " +
					"nbRT=\""+ sessionProgress.indefiniteTime +"\" " +
					"nbNET=\""+ sessionProgress.notExecutedTime +"\" " +
					"nbNAT=\""+ sessionProgress.notExecutableTime +"\"" +
    				"/>");
    	 }
				
		output.append("</list>");

		return output.toString();
		
	}

	/**
	 * Produces the same output as getCampaignSessionsXmlCaseSensitive with these differences:
	 * session ids come from getScheduleSessionIdsXml, the text filter key is plain_text, and no
	 * schedule_id restriction applies. A null argument2 is read as an empty filter.
	 */
	public String getCampaignSessionsXml(String argument, String argument2) {
		
		// argument2 is the query string
		
		if(argument==null || argument.length()==0) return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list></list>";
		
		StringBuffer output = new StringBuffer();
		
		output.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><list>");
		
		String cosenstivitiveContainMode = "";
		
		String caseSensitiveContainId = "";
		
		Vector operatorsIds = new Vector();
		
		Vector statusIds = new Vector();

		Vector notStartDates = new Vector();
		
		Vector notStartDatesId = new Vector();
		
		Vector notStopDates = new Vector();
		
		Vector notStopDatesId = new Vector();
		
		Vector sutIds = new Vector();
		
		String input = argument2!=null?argument2.trim():"";

		while(input!=null && input.length()>0){

			StringBuffer field = new StringBuffer();
			StringBuffer mode = new StringBuffer();
			StringBuffer value= new StringBuffer();

			input = SqlFilterBuilder.parseExpressionParts(input, field, mode, value);

			String fieldString = field.toString();
			String modeString = mode.toString();
			String valueString = value.toString();
			
			if(fieldString.equalsIgnoreCase("plain_text")){

				cosenstivitiveContainMode = modeString;

				caseSensitiveContainId = valueString;

			}else if(fieldString.equalsIgnoreCase("operator")){

				operatorsIds.addAll(CConversionUtils.delimitedStringToIntegerVector(valueString));

			}else if(fieldString.equalsIgnoreCase("status")){

				statusIds.addAll(CConversionUtils.delimitedStringToIntegerVector(valueString));

			}else if(fieldString.equalsIgnoreCase("start_date")){

				notStartDates.add(modeString);

				notStartDatesId.add(valueString);

			}else if(fieldString.equalsIgnoreCase("stop_date")){

				notStopDates.add(modeString);

				notStopDatesId.add(valueString);

			}else if(fieldString.equalsIgnoreCase("sut")){

				sutIds.addAll(CConversionUtils.delimitedStringToIntegerVector(valueString));

			}else{
				System.err.println("invalid fieldName: " + fieldString);
			}
			
		}
		
		
		StringBuffer criteriaCondition = new StringBuffer();
		
		
		if(caseSensitiveContainId.length()>0 && cosenstivitiveContainMode.equalsIgnoreCase("CONTAINS")){
			
			criteriaCondition.append("AND (");
			
			criteriaCondition.append("campaign_session_name LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append("OR introduction LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append("OR conclusion LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			criteriaCondition.append("OR context LIKE '%"+ CTextUtils.escapeStringForDatabase(caseSensitiveContainId) +"%' ");
			// Ends with a newline rather than a space; either one separates it from the next AND
			// fragment.
			criteriaCondition.append(")\n");
		}

		
		if(operatorsIds.size()>0) {
			SqlFilterBuilder.appendStringInClause(criteriaCondition, "user_id", operatorsIds);
		}

		
		if(statusIds.size()>0) {
			SqlFilterBuilder.appendStringInClause(criteriaCondition, "campaign_session_status", statusIds);
		}
		
		
		if(notStartDates.size()>0 && notStartDatesId.size()>0) {
			
			for(int i=0;i<notStartDates.size();i++) {
				SqlFilterBuilder.appendDateCondition(criteriaCondition, "campaign_session_startDate", (String)notStartDates.elementAt(i), (String)notStartDatesId.elementAt(i));
			}
				
		}
		
		
		if(notStopDates.size()>0 && notStopDatesId.size()>0) {
			
			for(int i=0;i<notStopDates.size();i++) {
				SqlFilterBuilder.appendDateCondition(criteriaCondition, "campaign_session_stopDate", (String)notStopDates.elementAt(i), (String)notStopDatesId.elementAt(i));
			}
				
		}
		
		if(sutIds.size()>0) {
			SqlFilterBuilder.appendStringInClause(criteriaCondition, "sut_id", sutIds);
		}
		
		
		String condition = criteriaCondition.toString();
				
		Document doc = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getScheduleSessionIdsXml(argument, condition));
		
		NodeList sessionObjs = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//object/@id");
				
		Vector sessionIds = new Vector();

		for (int i = 0; i < sessionObjs.getLength(); i++) {
            
			int id = java.lang.Integer.parseInt(sessionObjs.item(i).getNodeValue());
			
			sessionIds.add(id);
			
		}
	
		HashMap map = new HashMap();
		
		HashMap instanceCountMap = new HashMap();
		
		HashMap caseCountMap = new HashMap();

		
			// There is no database-type switch here, because none of these queries tests
			// schedule_id.
			map = runMapQuery((short) 1038, // progress

					"SELECT campaign_session_id, campaign_session_name, startDate, stopDate, runStat,        SUM(success), SUM(failure), SUM(indefinite), SUM(notExecuted),        SUM(notExecutable), SUM(successTime), SUM(failureTime), SUM(indefiniteTime), SUM(notExecutedTime), SUM(notExecutableTime),        locked, status FROM    (   SELECT table_sess.campaign_session_id, campaign_session_name,           campaign_session_startDate AS startDate, campaign_session_stopDate AS stopDate,            campaign_session_status AS runStat, test_estimatedTime,           SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END) AS success,           SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END) AS failure,           SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END) AS indefinite,           SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END) AS notExecuted,           SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END) AS notExecutable, \t       SUM(CASE WHEN testcase_exec_result=1 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS successTime, \t       SUM(CASE WHEN testcase_exec_result=2 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS failureTime, \t       SUM(CASE WHEN testcase_exec_result=3 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS indefiniteTime, \t       SUM(CASE WHEN testcase_exec_result=0 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS notExecutedTime, \t       SUM(CASE WHEN testcase_exec_result=4 THEN 1 ELSE 0 END)*test_estimatedTime/1000 AS notExecutableTime,           table_sess.locked, table_sess.status    FROM table_sess LEFT JOIN table_exec ON table_sess.campaign_session_id = table_exec.campaign_session_id \t\t\t\t    LEFT JOIN table_case ON table_exec.case_id = table_case.case_id \t\t\t\t    LEFT JOIN table_test ON table_case.test_id = table_test.test_id    WHERE #session_ids#    GROUP BY table_sess.campaign_session_id, campaign_session_name, campaign_session_startDate, campaign_session_stopDate, campaign_session_status, test_estimatedTime, table_sess.locked, table_sess.status    ) tmp GROUP BY campaign_session_id, campaign_session_name, startDate, stopDate, runStat, locked, status ORDER BY campaign_session_id DESC".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			instanceCountMap = runMapQuery((short) 1000,

					"SELECT table_instance.campaign_session_id, COUNT(*) AS nbInstances FROM table_instance, table_sess WHERE table_instance.campaign_session_id = table_sess.campaign_session_id AND #session_ids# GROUP BY table_instance.campaign_session_id".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			// Case counts follow the session's schedule to its campaign through table_sch, rather
			// than the session's own campaign_id.
			caseCountMap = runMapQuery((short) 1000,

					"SELECT campaign_session_id, COUNT(DISTINCT case_id) AS nbCases FROM table_sess, table_sch, table_test_camp, table_case WHERE table_sess.schedule_id = table_sch.schedule_id AND #session_ids# AND table_sch.campaign_id = table_test_camp.campaign_id AND table_test_camp.test_id = table_case.test_id GROUP BY campaign_session_id".replaceFirst("#session_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, sessionIds, "table_sess.campaign_session_id", false)));

			
		Set sessionKeys = map.keySet();
		
		Iterator iterator = sessionKeys.iterator(); 
		
		while(iterator.hasNext()) { 
						
			Integer myKey = (Integer)iterator.next(); 
						
			CampaignSessionProgress sessionProgress = (CampaignSessionProgress) map.get(myKey);

			String mainIcon = "CAMPAIGNSESSION";
			
			switch(sessionProgress.status){
			
			case 10:
				mainIcon="CAMPAIGNSESSION_STATUS_NEW";
				break;
			case 20:
				mainIcon="CAMPAIGNSESSION_STATUS_ACKNOWLEDGED";
				break;
			case 30:
				mainIcon="CAMPAIGNSESSION_STATUS_APPROVED";
				break;
			default:
				break;
			}
			
			String secondIcon = "";
			
			switch(sessionProgress.runStatus){
			
			case 1:
				secondIcon = "_INITIALIZED";
				break;
			case 2:
				secondIcon = "_RUNNING";
				break;
			case 3:
				secondIcon = "_PAUSED";
				break;
			case 4:
				secondIcon = "_TERMINATED";
				break;
			case 5:
				secondIcon = "_ARMED";
				break;
			default:
				break;
			}
			
			String thirdIcon = "_TREE";

			if(sessionProgress.locked==1){//Campaign frozen !
				thirdIcon = "_FROZEN_TREE";
			}else if(sessionProgress.locked==2){
				thirdIcon = "_SIGNED_TREE";
			}
			
			String icon = mainIcon + secondIcon + thirdIcon;
			
			int instanceNb = 0;
			
			if(instanceCountMap.get(myKey)!=null){
				instanceNb = ((CIdDescriptor)instanceCountMap.get(myKey)).id;
			}else{
				instanceNb=1;
			}
			
			int caseNb = 0;
			
			if(caseCountMap.get(myKey)!=null){
				caseNb = ((CIdDescriptor)caseCountMap.get(myKey)).id;
			}else{
				caseNb=0;
			}
			
			sessionProgress.nbNotExecuted = instanceNb * caseNb - sessionProgress.nbSuccess - sessionProgress.nbFailure - sessionProgress.nbIndefinite - sessionProgress.nbNotExecutable;
			
			if(sessionProgress.nbNotExecuted <0) sessionProgress.nbNotExecuted = 0;
    		
    		output.append("<object " +
    				"id=\""+ myKey +"\" " +
    				"icon=\""+ icon + "\" " +
    				"formattedId=\"" + ExportScope.formatId((short) 9, myKey.intValue())+ "\" " +
    				"name=\""+ CTextUtils.escapeAttributeString(sessionProgress.name)+ "\" " +
    				"startDate=\""+ sessionProgress.startDate+ "\" " +
    				"stopDate=\""+ sessionProgress.stopDate+ "\" " +
    				"runStatus=\""+ sessionProgress.runStatus+ "\" " +
    				"status=\""+ sessionProgress.status +"\" " +
    				"freeze=\""+ sessionProgress.locked +"\" " +
    				"nbS=\""+ sessionProgress.nbSuccess +"\" " +
    				"nbF=\""+ sessionProgress.nbFailure +"\" " +
    				"nbR=\""+ sessionProgress.nbIndefinite +"\" " +
    				"nbNE=\""+ sessionProgress.nbNotExecuted +"\" " +
    				"nbNA=\""+ sessionProgress.nbNotExecutable +"\" " +
					"nbST=\""+ sessionProgress.successTime +"\" " +
					"nbFT=\""+ sessionProgress.failureTime +"\" " +
					"nbRT=\""+ sessionProgress.indefiniteTime +"\" " +
					"nbNET=\""+ sessionProgress.notExecutedTime +"\" " +
					"nbNAT=\""+ sessionProgress.notExecutableTime +"\"" +
    				"/>");
    	 }
				
		output.append("</list>");

		return output.toString();
		
	}

	
	/**
	 * Runs one SQL string and turns its rows into a LinkedHashMap keyed by the integer in column
	 * 1. queryId picks which columns are read and which descriptor holds them. Columns are read by
	 * position, so a query must list them in the order its case expects, and extra trailing
	 * columns are ignored. An unknown queryId is logged and gives an empty map.
	 */
	public HashMap runMapQuery(short queryId, String query) {
		
		ResultSet rset = null;
		
		Connection cnn = null;
		
		Statement stmt = null;
		
		// Insertion order is kept, so callers can rely on the query's ORDER BY; put replaces, so
		// in the one-row-per-key cases a repeated key keeps the value from its last row.
		LinkedHashMap map = new LinkedHashMap();
		
		// first, currentName and someIds carry the group being built from row to row in the
		// grouping cases (1002, 1003, 1022, 1023, 1072–1074), and atLeastOne tells whether a group
		// is open.
		boolean atLeastOne = false;
		
		try {
			
			cnn = AppContext.connectionFactory.getConnection();
			
			stmt = cnn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);  
			
			int first = -1;
			
			String currentName = "";
			
			ArrayList someIds = null;
			
			switch(queryId){
			
			// Maps column 1 to a CIdDescriptor of column 2; callers use it both for parent links
			// and for counts.
			case 1000: {

				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_ID...");
				
				rset = stmt.executeQuery(query);
				
				while(rset.next()){
					
					int id = rset.getInt(1);
					
					int parentId = rset.getInt(2);
					
					map.put(id, new CIdDescriptor(parentId));
				}
				
				break;
			}
			
			// Groups the column 2 values under their column 1 key in a CIdArrayDescriptor. Rows
			// must be sorted by column 1, because a group closes when the key changes and a key
			// that came back later would replace its earlier group. Rows (2,10),(2,11),(3,12) give
			// {2:[10,11], 3:[12]}.
			case 1002: {
				
				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_IDARRAY...");
				
				rset = stmt.executeQuery(query);
				
				while(rset.next()){
										
					if(atLeastOne==false){
						
						atLeastOne = true;
						
						someIds = new ArrayList();
						
						someIds.add(rset.getInt(2));
						
						first = rset.getInt(1);
						
					}else{
						
						if(first==rset.getInt(1)){
							
							someIds.add(rset.getInt(2));
							
						}else{

							map.put(first, new CIdArrayDescriptor(someIds));
														
							someIds = new ArrayList();
							
							someIds.add(rset.getInt(2));

							first = rset.getInt(1);
							
						}
						
					}
					
				}
				
				// The last group is never closed by a key change, so it is stored after the loop;
				// with no rows nothing is stored.
				if(atLeastOne){
					map.put(first, new CIdArrayDescriptor(someIds));
				}
				
				break;
			}
				
			// Maps column 1 to a CNameDescriptor of column 2; any later columns in the query are
			// not read.
			case 1001: {

				CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAME...");
				
				rset = stmt.executeQuery(query);
				
				while(rset.next()){
					
					int id = rset.getInt(1);
					
					String name = rset.getString(2);
					
					map.put(id, new CNameDescriptor(name));
				}
				
				break;
			}
				
// Rows whose two ids are equal are skipped, so a row that refers to itself never enters the map.
case 1014: {
  			
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_IDANDNAME...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int id = rset.getInt(1);
		
		int id2 = rset.getInt(2);
		
		String name = rset.getString(3);
		
		if(id!=id2) map.put(id, new CIdAndNameDescriptor(id2,name));
		
	}
	
	break;
}
	
// Groups like 1002 and also keeps the name from column 2 of each group's first row. A null column
// 3, as a LEFT JOIN gives for a row without a child, is skipped, so that key maps to an empty id
// list.
case 1003: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDIDARRAY...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		if(atLeastOne==false){
			
			atLeastOne = true;
		
			someIds = new ArrayList();
		
			if(rset.getObject(3)!=null){
				someIds.add(rset.getInt(3));
			}
			
			first = rset.getInt(1);

			currentName = rset.getString(2);
			
		}else{
		
			if(first==rset.getInt(1)){
				
				if(rset.getObject(3)!=null){
					someIds.add(rset.getInt(3));
				}
				
			}else{
				
				map.put(first, new CNameAndIdArrayDescriptor(currentName, someIds));
				
				someIds = new ArrayList();
				
				if(rset.getObject(3)!=null){
					someIds.add(rset.getInt(3));
				}
				
				first = rset.getInt(1);
				
				currentName = rset.getString(2);

			}
			
		}
		
	}
	
	if(atLeastOne){
		map.put(first, new CNameAndIdArrayDescriptor(currentName, someIds));
	}
	
	break;
}
	
case 1004: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDTYPE...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		short c = rset.getShort(3);
		
		map.put(a, new NameAndTypeDescriptor(b1, c));
		
	}
	
	break;
}
	
case 1005: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDPRIORITY...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2b = rset.getString(2);
		
		short a3c = rset.getShort(3);
		
		short a4 = rset.getShort(4);
		
		map.put(a, new NameStatusPriorityDescriptor(a2b, a3c, a4));
		
	}
	
	break;
}
	
case 1009: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSSEVERITYANDPRIORITY...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2b = rset.getString(2);
		
		short a3c = rset.getShort(3);
		
		short a4d = rset.getShort(4);

		short a5 = rset.getShort(5);
		
		short a6 = rset.getShort(6);
		
		map.put(a, new NameStatusSeverityPriorityDescriptor(a2b, a3c, a4d, a5, a6));
		
	}
	
	break;
}
	
case 1010: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSPRIORITYANDPROGRESS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);
		
		short a3 = rset.getShort(3);
		
		short a4 = rset.getShort(4);
		
		double a5 = rset.getDouble(5);
		
		// The last argument is always the fixed value 100 rather than a column.
		map.put(a, new NameStatusPriorityProgressDescriptor(a2, a3, a4, a5, 100));
		
	}
	
	break;
}
	

case 1008: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEDESCRIPTIONSTATUSANDPRIORITY...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);
		
		String b2 = rset.getString(3);

		short a3 = rset.getShort(4);
		
		short a4 = rset.getShort(5);
		
		map.put(a, new NameDescriptionStatusPriorityDescriptor(a2, b2, a3, a4));
		
	}
	
	break;
}

case 1011: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEANDPROGRESS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);
		
		double a3 = rset.getDouble(3);
		
		short a4 = rset.getShort(4);
		
		map.put(a, new NameProgressDescriptor(a2, a3, a4));
		
	}
	
	break;
}
	
case 1012: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMEPRIORITYANDPROGRESS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);
		
		short a3 = rset.getShort(3);
		
		double a5 = rset.getDouble(4);
		
		short a6 = rset.getShort(5);
		
		map.put(a, new NamePriorityProgressDescriptor(a2, a3, a5, a6));
		
	}
	
	break;
}

case 1013: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_MAP_ID_NAMESTATUSANDPROGRESS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);
		
		short a3 = rset.getShort(3);
		
		double a4 = rset.getDouble(4);
		
		short a5 = rset.getShort(5);
		
		map.put(a, new NameStatusProgressDescriptor(a2, a3, a4, a5));
		
	}
	
	break;
}
		
case 1020: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USERS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);

		// admin and enabled are true only when their column is exactly 1.
		boolean admin = rset.getInt(3)==1;

		boolean enabled = rset.getInt(4)==1;

		String email = rset.getString(5);
		
		map.put(a, new UserDescriptor(a2, admin, enabled, email));

	}
	
	break;
}
	
case 1039: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_AGENTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		String b2 = rset.getString(3);
		
		long lastRefreshTime = rset.getLong(4);

		long lastConnectionTime = rset.getLong(5);
		
		// The agent status is computed here from column 1 as text, the configured refresh period
		// and the two timestamps, not read from the database.
		short newStatus = AgentStatusCalculator.computeStatus(rset.getString(1), ""+AppContext.agentRefreshPeriod, lastRefreshTime, lastConnectionTime);
				
		map.put(a, new AgentDescriptor2(b1, b2, newStatus));
		
	}
	
	break;
}
	

case 1040: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_DOCUMENTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String a2 = rset.getString(2);
		
		boolean isLink = rset.getInt(3)==1;
		
		// Column 4 is read only for link rows; other documents get content id -1.
		int contentId = isLink ? rset.getInt(4) : -1;

		short a3 = rset.getShort(5);
		
		map.put(a, new DocumentDescriptor(a2, isLink, contentId, a3));

	}
	
	break;
}
	
case 1034: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SPECIFICATIONS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		short c = rset.getShort(3);
		
		short c2 = rset.getShort(4);
		
		short d = rset.getShort(5);
		
		short e = rset.getShort(6);
		
		// Two descriptor fields are passed as zero instead of read; the case reads six columns.
		map.put(a, new SpecificationDescriptor(b1, c, c2, d, (short)0, (short)0, e));

	}
	
	break;
}
	
case 1032: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_REQUIREMENTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		short e = rset.getShort(3);
		
		short c2 = rset.getShort(4);
		
		short d = rset.getShort(5);
		
		short c = rset.getShort(6);
		
		short h = rset.getShort(7);
		
		// The requirement id is passed both as the key and inside the descriptor; fields the query
		// does not supply get empty strings, zeros or -1.
		map.put(a, new CRequirementDescriptor(a, b1, "", e, c2, d, c, (short) 0, (short) 0, h, -1, "", ""));

	}
	
	break;
}
	
case 1033: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_REQUIREMENTS_EXPORT...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		short e = rset.getShort(3);
		
		short c2 = rset.getShort(4);
		
		short d = rset.getShort(5);
		
		short c = rset.getShort(6);
		
		short g = rset.getShort(7);
		
		short h = rset.getShort(8);
		
		short i = rset.getShort(9);
		
		short j = rset.getShort(10);
		
		map.put(a, new CRequirementDescriptor(a, b1, "", e, c2, d, c, g, h, i, j, -1, "", ""));

	}
	
	break;
}
	
case 1071: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TESTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		// This assigns the field, not a local, so caseCount keeps the last row's value after the
		// loop.
		caseCount = rset.getInt(3);
		
		short c = rset.getShort(4);
		
		short d = rset.getShort(5);

		short d2 = rset.getShort(6);
		
		short e = rset.getShort(7);
		
		int testType = rset.getInt(8);
		
		map.put(a, new TestDescriptor(b1, caseCount, c, d, d2, e, testType));

	}
	
	break;
}



case 1030: {
	
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SUTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		String c = rset.getString(3);
		
		short d = rset.getShort(4);
		
		short e = rset.getShort(5);

		map.put(a, new SutDescriptor(b1, c, d, e));

	}
	
	break;
}

	case 1031: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SUT_RESULTS...");

		rset = stmt.executeQuery(query);

		while(rset.next()){

			int a =  rset.getInt(1);

			int b =  rset.getInt(2);

			int c =  rset.getInt(3);

			int d =  rset.getInt(4);

			int e =  rset.getInt(5);

			int f =  rset.getInt(6);

			// The key column is not repeated inside the descriptor, which is filled from columns
			// 2–6.
			map.put(a, new CResultsDescriptor(b, c, d, e, f));

		}

		break;
	}
		
case 1035: {
	
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_CAMPAIGNS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		short c = rset.getShort(3);
		
		map.put(a, new NameTypeDescriptor(b1, c));

	}
	
	break;
}
	
	case 1036: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_CAMPAIGNSESSIONS...");

		rset = stmt.executeQuery(query);

		while(rset.next()){

			int a = rset.getInt(1);

			String b1 = rset.getString(2);

			short c = rset.getShort(3);

			map.put(a, new SessionRow(b1, c));

		}

		break;
	}
		
	case 1037: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_EXPLORATORYSESSIONS...");

		rset = stmt.executeQuery(query);

		while(rset.next()){

			int a = rset.getInt(1);

			String b1 = rset.getString(2);

			short c = rset.getShort(3);

			String d = rset.getString(4);
			
			String e = rset.getString(5);

			map.put(a, new ExploratorySessionDescriptor(b1, c, d, e));

		}

		break;
	}

	case 1096: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_EXPLORATORYSESSIONS_PROGRESS...");

		rset = stmt.executeQuery(query);

		while(rset.next()){

			int a = rset.getInt(1);

			String b1 = rset.getString(2);

			short c = rset.getShort(3);

			String d = rset.getString(4);
			
			String e = rset.getString(5);

			// Reads the same five columns into the same descriptor as query 1037.
			map.put(a, new ExploratorySessionDescriptor(b1, c, d, e));

		}

		break;
	}

	// Reads seventeen columns in the order the session progress queries select them: id, name,
	// start and stop dates as text, run status, five outcome counts, five time sums, locked and
	// status.
	case 1038: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SESSIONS_PROGRESS...");

		rset = stmt.executeQuery(query);

		int a = -1;

		while(rset.next()){

			a = rset.getInt(1);
			
			String b = rset.getString(2);
			
			String c1 = rset.getString(3);
			
			String c2 = rset.getString(4);

			short c = rset.getShort(5);
			
			int d = rset.getInt(6);
			
			int e = rset.getInt(7);
			
			int f = rset.getInt(8);
			
			int g = rset.getInt(9);
			
			int h = rset.getInt(10);
			
			int s1 = rset.getInt(11);
			
			int s2 = rset.getInt(12);
			
			int s3 = rset.getInt(13);
			
			int s4 = rset.getInt(14);
			
			int s5 = rset.getInt(15);
			
			short p = rset.getShort(16);
			
			short p1 = rset.getShort(17);

			map.put(a, new CampaignSessionProgress(b, c1, c2, c, d, e, f, g, h,  s1, s2, s3, s4, s5, p, p1));
		}

		break;
	}
		
	// Groups HolidayCalendarEntry values built from columns 2–3 under their column 1 key; rows
	// must be sorted by column 1, as in 1002.
	case 1023: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USER_HOLIDAY_CALENDARS...");
		
		rset = stmt.executeQuery(query);
		
		while(rset.next()){
						
			String f = rset.getString(2);
			
			String g= rset.getString(3);
										
			if(atLeastOne==false){
				
				atLeastOne = true;
				
				someIds = new ArrayList();
				
				someIds.add(new HolidayCalendarEntry(f,g));
				
				first = rset.getInt(1);
				
			}else{
				
				if(first==rset.getInt(1)){
					
					someIds.add(new HolidayCalendarEntry(f,g));

				}else{

					map.put(first, new UserHolidayCalendarsDescriptor(someIds));
														
					someIds = new ArrayList();
					
					someIds.add(new HolidayCalendarEntry(f,g));
											
					first = rset.getInt(1);
					
				}
				
			}
			
		}
		
		if(atLeastOne){
			map.put(first, new UserHolidayCalendarsDescriptor(someIds));
		}
		
		
		break;
	}
		
	// Groups AbsenceCalendarEntry values built from columns 2–5 the same way.
	case 1022: {

		CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_USER_ABSENCE_CALENDARS...");
		
		rset = stmt.executeQuery(query);
		
		while(rset.next()){
			
			short b2 = rset.getShort(2);
			
			String d2 = rset.getString(3);
						
			String e2 = rset.getString(4);
			
			short f2= rset.getShort(5);
										
			if(atLeastOne==false){
				
				atLeastOne = true;
				
				someIds = new ArrayList();
				
				someIds.add(new AbsenceCalendarEntry(b2, d2, e2, f2));
				
				first = rset.getInt(1);
				
			}else{
				
				if(first==rset.getInt(1)){
					
					someIds.add(new AbsenceCalendarEntry(b2, d2, e2, f2));

				}else{

					map.put(first, new UserAbsenceCalendarsDescriptor(someIds));
														
					someIds = new ArrayList();
					
					someIds.add(new AbsenceCalendarEntry(b2, d2, e2, f2));
					
					first = rset.getInt(1);
					
				}
				
			}
			
		}
		
		if(atLeastOne){
			map.put(first, new UserAbsenceCalendarsDescriptor(someIds));
		}
		
		
		break;
	}
		
case 1095: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SCHEDULES...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int a = rset.getInt(1);
		
		String b1 = rset.getString(2);

		String c = rset.getString(3);
		
		map.put(a, new ScheduleDescriptor(b1, c));

	}
	
	break;
}
	
// The two ids share one reader because testcase and reusable testcase queries select the same
// column layout; the two booleans are stored as 1 or 0.
case 1083:	
case 1084: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TESTCASES/FUNCTION_GET_ALL_RTESTCASES...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int  b1 = rset.getInt(1);

		int  b2 = rset.getInt(2);

		String c1 = rset.getString(3);
		
		boolean c2 = rset.getBoolean(4);

		boolean d = rset.getBoolean(5);
		
		short e = rset.getShort(6);
		
		map.put(b1, new ReusableTestcaseData(b2, c1, c2 ? 1 : 0, d ? 1 : 0, e));

	}
	
	break;
}

case 1064: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TASKS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int b1 = rset.getInt(1);
		
		String c = rset.getString(2);
		
		double d = rset.getDouble(3);
		
		boolean isContainer = rset.getInt(4)==1;
		
		// isContainer is true only when column 4 is exactly 1.
		map.put(b1, new TaskDescriptor(c, d, isContainer));

	}
	
	break;
}
	
case 1063: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_SPRINTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int b1 = rset.getInt(1);
		
		String c = rset.getString(2);
		
		short d = rset.getShort(3);
		
		map.put(b1, new SprintDescriptor(c, d));

	}
	
	break;
}
	
case 1061: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_PROJECTS...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		int b = rset.getInt(1);
		
		String c = rset.getString(2);
		
		map.put(b, new CNameDescriptor(c));

	}
	
	break;
}

// Groups attributes under their column 1 key into a map keyed by attribute name, each wrapped in a
// CTestAttribute of type code 3 with a Boolean value; a name repeated within one group keeps its
// last row.
case 1072: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing GET_ALL_TEST_BOOLEAN_ATTRIBUTES...");
	
	rset = stmt.executeQuery(query);
	
	HashMap e1 = null;
	
	while(rset.next()){
		
		String b = rset.getString(2);
		
		boolean d1 = rset.getInt(3)==1;

		boolean d2 = rset.getInt(4)==1;
	
		if(atLeastOne==false){
			
			atLeastOne = true;
			
			e1 = new HashMap();
			
			e1.put(b, new CTestAttribute((short) 3, b, Boolean.valueOf(d1), d2));
			
			first = rset.getInt(1);
			
		}else{
			
			if(first==rset.getInt(1)){
				
				e1.put(b, new CTestAttribute((short) 3, b, Boolean.valueOf(d1), d2));

			}else{

				map.put(first, new AttrDescriptor(e1));
													
				e1 = new HashMap();
				
				e1.put(b, new CTestAttribute((short) 3, b, Boolean.valueOf(d1), d2));
								
				first = rset.getInt(1);
				
			}
			
		}
		
	}
	
	if(atLeastOne){
		map.put(first, new AttrDescriptor(e1));
	}
	
	break;
}
	
// Groups the same way with type code 1, keeping the value as a string.
case 1073: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TEST_STRING_ATTRIBUTES...");
	
	rset = stmt.executeQuery(query);
	
	HashMap e1 = null;
	
	while(rset.next()){
		
		String b = rset.getString(2);
		
		String d = rset.getString(3);
		
		boolean required = rset.getInt(4)==1;
		
		if(atLeastOne==false){
			
			atLeastOne = true;
			
			e1 = new HashMap();
			
			e1.put(b, new CTestAttribute((short) 1, b, d, required));
			
			first = rset.getInt(1);
			
		}else{
			
			if(first==rset.getInt(1)){
				
				e1.put(b, new CTestAttribute((short) 1, b, d, required));

			}else{

				map.put(first, new AttrDescriptor(e1));
													
				e1 = new HashMap();
				
				e1.put(b, new CTestAttribute((short) 1, b, d, required));
								
				first = rset.getInt(1);
				
			}
			
		}
		
	}
	
	if(atLeastOne){
		map.put(first, new AttrDescriptor(e1));
	}
	
	break;
}


// Groups the same way with type code 2; the value is still read as a string.
case 1074: {

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_ALL_TEST_INTEGER_ATTRIBUTES...");
	
	rset = stmt.executeQuery(query);
	
	HashMap e1 = null;
	
	while(rset.next()){
		
		String b = rset.getString(2);
		
		String d = rset.getString(3);
		
		boolean required = rset.getInt(4)==1;
		
		if(atLeastOne==false){
			
			atLeastOne = true;
			
			e1 = new HashMap();
			
			e1.put(b, new CTestAttribute((short) 2, b, d, required));
			
			first = rset.getInt(1);
			
		}else{
			
			if(first==rset.getInt(1)){
				
				e1.put(b, new CTestAttribute((short) 2, b, d, required));

			}else{

				map.put(first, new AttrDescriptor(e1));
													
				e1 = new HashMap();
				
				e1.put(b, new CTestAttribute((short) 2, b, d, required));
								
				first = rset.getInt(1);
				
			}
			
		}
		
	}
	
	if(atLeastOne){
		map.put(first, new AttrDescriptor(e1));
	}
	
	break;
}
	
	default:
			
		// Nothing is queried for an unknown id, so the map comes back empty.
		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQL Function Id " + queryId + " not found !");
				
		break;
		
		}	
		
		if(rset != null) 
			try {
				rset.close();
				} catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
		
		if(stmt != null) 
			try {
				stmt.close();
				} catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
			}
			
			
		}

		catch (SQLException sqlex) {
			
			// handle any errors
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlex.getMessage());
			// On a SQL error the query text is logged, a restart prompt is raised and the map
			// built so far is returned, so callers get a partial or empty map instead of an
			// exception.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			sqlex.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
			
		}
		catch (Exception ex) {
			
			// Any other exception, including a failure to get a connection, is logged as a lost
			// connection, also ends in the restart prompt, and returns the map as it stands.
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			ex.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
			
		}
		finally {
			// release database resources
			if(rset != null) 
				try {
					rset.close();
					} catch (SQLException e) {
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
						ConnectionRecovery.promptRestartOnSqlError();
					}
			
			if(stmt != null) 
				try {
					stmt.close();
					} catch (SQLException e) {
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
						ConnectionRecovery.promptRestartOnSqlError();
				}
		}
		
		// The connection is handed back after the finally block, on both the success and the error
		// paths.
		AppContext.connectionFactory.freeConnection(cnn);
		
		return map;
		
	}
  
	
	/**
	 * Runs one SQL string for query id 900 and returns ExportScope objects built from a short
	 * type, an int id and a string. Duplicates are dropped through Vector.contains, which uses
	 * ExportScope.equals, and first-seen order is kept; each check scans the vector, so the cost
	 * grows with the square of the row count. Other ids are logged and give an empty vector, and
	 * errors are handled as in runMapQuery.
	 */
	public Vector runTreeQuery(short queryId, String query) {
		
		ResultSet rset = null;
		
		Connection cnn = null;
		
		Statement stmt = null;
		
		Vector vector = new Vector();
		
		try {
			
			cnn = AppContext.connectionFactory.getConnection();
			
			stmt = cnn.createStatement();
			
			
			switch(queryId){
			
case 900:					
	
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[sql query eng ]  ", "   > executing FUNCTION_GET_TREENODEDATA...");
	
	rset = stmt.executeQuery(query);
	
	while(rset.next()){
		
		short a = rset.getShort(1);
		
		int b = rset.getInt(2);
		
		String c = rset.getString(3);
		
		ExportScope exportScope = new ExportScope(a, b, c);
		
		if(!vector.contains(exportScope)) vector.add(exportScope);
		
	}
				
	break;
			
	default:
			
		CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQL Function Id " + queryId + " not found !");
				
		break;
		
		}	
		
		if(rset != null) 
			try {
				rset.close();
				} catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
				}
		
		if(stmt != null) 
			try {
				stmt.close();
				} catch (SQLException e) {
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
					ConnectionRecovery.promptRestartOnSqlError();
			}
			
			
		}

		catch (SQLException sqlex) {
			
			// handle any errors
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + sqlex.getMessage());
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "Query: " + query);
			sqlex.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
			
		}
		catch (Exception ex) {
			
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "sql connection lost");
			ex.printStackTrace();
			ConnectionRecovery.promptRestartOnSqlError();
			
		}
		finally {
			// release database resources
			if(rset != null) 
				try {
					rset.close();
					} catch (SQLException e) {
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
						ConnectionRecovery.promptRestartOnSqlError();
					}
			
			if(stmt != null) 
				try {
					stmt.close();
					} catch (SQLException e) {
						CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "SQLException: " + e.getMessage());
						ConnectionRecovery.promptRestartOnSqlError();
				}
		}
		
		AppContext.connectionFactory.freeConnection(cnn);
		
		return vector;
		
	}
  
	
/**
 * Collects five maps for the SUT report and passes them to ExcelReportGenerator, which lays out
 * the file. The companies and their top folders under folder 2 form the top level.
 */
public File exportSutExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){
	
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "calling getSutExcelReport()...");
	
	String sortString  = "ORDER BY folder_id, sut_name, sut_version";
	
	// Sort mode 1 orders SUTs in each folder by id; any other value orders them by name, then
	// version.
	if(AppContext.sutSortMode==1) sortString  = "ORDER BY folder_id, sut_id";
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - START");
	
	HashMap companyMap = runMapQuery((short) 1001, //id2name
			
			"SELECT table_company.company_id, company_name FROM table_company ORDER BY company_name");

	// Maps each company to its top folders, those whose parent is folder 2; sorting by company
	// lets query 1002 see each company as one group.
	HashMap companyIdMap = runMapQuery((short) 1002, //id2idArray
			
			("SELECT table_company.company_id, folder_id FROM table_company, table_folder " +
					"WHERE table_company.company_id=table_folder.company_id AND folder_id_2=#root_folder_id# ORDER BY table_company.company_id, folder_name").replaceFirst("#root_folder_id#", "2"));
	
	// Gives each folder with its name and child folder ids; a folder without children gets an
	// empty list through the LEFT JOIN and the null skip in query 1003.
	HashMap folderIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A " +
			"LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 " +
			"ORDER BY A.folder_id, B.folder_name"));

	// Query 1003 reads only the first three columns, so sut_name and sut_version matter here only
	// for the sort. replaceAll and replaceFirst treat $ and backslash in the replacement text
	// specially, so inserted conditions must not contain them unescaped.
	HashMap sutIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT DISTINCT table_folder.folder_id, table_folder.folder_name, table_sut.sut_id, sut_name, sut_version FROM table_sut, table_sut_data, table_sut_data_tag, table_folder " +
					"WHERE 1=1 #condition_current_revision_sut# " +
					"AND table_sut.folder_id=table_folder.folder_id #sort_clause#").replaceAll("#condition_current_revision_sut#", SqlEscaper.currentRevisionSutCondition("" + AppContext.getThreadIndex())).replaceFirst("#sort_clause#", sortString));
	
	// Loads the data for each SUT, limited by the current-revision condition for this thread's
	// index.
	HashMap sutCoverageMap = runMapQuery((short) 1030, //all suts
			
			("SELECT table_sut.sut_id, sut_name, sut_version, coverage, locked FROM table_sut, table_sut_data, table_sut_data_tag " +
					"WHERE 1=1 #condition_current_revision_sut# ").replaceAll("#condition_current_revision_sut#", SqlEscaper.currentRevisionSutCondition("" + AppContext.getThreadIndex())));
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - FINISH");

	return ExcelReportGenerator.exportSutReport(fOutXls, parentScope, localizator, companyMap, companyIdMap, folderIdMap, sutIdMap, sutCoverageMap);

}

/**
 * Builds the requirement report the same way, with top folders under folder 3.
 */
public File exportRequirementExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "calling getRequirementExcelReport()...");

	String sortString  = "ORDER BY folder_id, requirement_name";

	if(AppContext.requirementSortMode==1) sortString  = "ORDER BY folder_id, requirement_id";

	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - START");

	// Lists the top requirement folders, direct children of folder 3, by name.
	HashMap nameIdMap = runMapQuery((short) 1001, //id2name
			(("SELECT folder_id, folder_name FROM table_folder " +
					"WHERE folder_id_2=#root_folder_id# " +
					"ORDER BY folder_name").replaceFirst("#root_folder_id#", "3")));
	
	HashMap folderIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A " +
			"LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 " +
			"ORDER BY A.folder_id, B.folder_name"));

	// Query 1003 ignores the fourth column, requirement_name, which only affects the sort.
	HashMap reqIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder " +
					"WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#").replaceFirst("#sort_clause#", sortString));
	
	// Query 1033 reads ten columns into a CRequirementDescriptor, all except the id and name as
	// shorts.
	HashMap requirement2DataMap = runMapQuery((short) 1033, //requirements export data
			
			("SELECT table_req_int.requirement_id, requirement_name, status, priority, coverage, risk_usage, risk_complexity, risk_maturity, risk_impact, locked FROM table_req_int, table_req_int_data, table_req_int_data_tag" +
					" WHERE 1=1" +
					" #condition_current_revision_reqint#").replaceAll("#condition_current_revision_reqint#", SqlEscaper.requirementRevisionCondition("" + AppContext.getThreadIndex())));
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - FINISH");

	return ExcelReportGenerator.exportRequirementReport(fOutXls, parentScope, localizator, nameIdMap, folderIdMap, reqIdMap, requirement2DataMap);

}
	    	    
/**
 * Builds the specification report the same way, with top folders under folder 4.
 */
public File exportSpecificationExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){
	
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "calling getSpecificationExcelReport()...");
	
	String sortString  = "ORDER BY folder_id, specification_name";
	
	if(AppContext.specificationSortMode==1) sortString  = "ORDER BY folder_id, specification_id";
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - START");

	HashMap nameIdMap = runMapQuery((short) 1001, //id2name

			(("SELECT folder_id, folder_name FROM table_folder " +
					"WHERE folder_id_2=#root_folder_id# " +
					"ORDER BY folder_name").replaceFirst("#root_folder_id#", "4")));
	
	HashMap folderIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A " +
			"LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 " +
			"ORDER BY A.folder_id, B.folder_name"));

	HashMap specIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT table_folder.folder_id, table_folder.folder_name, specification_id, specification_name FROM table_spec, table_folder " +
					"WHERE table_spec.folder_id=table_folder.folder_id #sort_clause#").replaceFirst("#sort_clause#", sortString));
	
	// Query 1034 reads only the first six columns, so smart and invest are selected but not
	// stored.
	HashMap specification2DataMap = runMapQuery((short) 1034, //all specifications
			
			("SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag" +
					" WHERE 1=1" +
					" #condition_current_revision_spec#").replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition("" + AppContext.getThreadIndex())));
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - FINISH");

	return ExcelReportGenerator.exportSpecificationReport(fOutXls, parentScope, localizator, nameIdMap, folderIdMap, specIdMap, specification2DataMap);

}
	
/**
 * Builds the test report the same way, with top folders under folder 5, and adds case and
 * reusable-case data.
 */
public File exportTestExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "calling getTestExcelReport()...");

	String sortString  = "ORDER BY folder_id, test_name";

	if(AppContext.testSortMode==1) sortString  = "ORDER BY folder_id, test_id";
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - START");
	
	// Query 1001 reads only the id and name, so the environment and jar columns are not stored.
	HashMap categoryMap = runMapQuery((short) 1001, //id2name
			
			"SELECT table_category.category_id, category_name, category_envDesc, category_jarName FROM table_category ORDER BY category_name");
	
	HashMap categoryIdMap = runMapQuery((short) 1002, //id2idArray
			
			("SELECT table_category.category_id, folder_id FROM table_category, table_folder " +
					"WHERE table_category.category_id=table_folder.category_id AND folder_id_2=#root_folder_id# " +
					"ORDER BY table_category.category_id, folder_name").replaceFirst("#root_folder_id#", "5"));
	
	HashMap folderIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A " +
			"LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 " +
			"ORDER BY A.folder_id, B.folder_name"));

	//Prepare tests
	
	HashMap testIdMap = null;
	
	// A scope of type 8 limits the tests to those linked to the campaign whose id is the scope id;
	// any other scope lists all tests.
	if(parentScope.type == 8){
		
		testIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
				
				("SELECT table_folder.folder_id, table_folder.folder_name, table_test.test_id FROM table_test, table_folder, table_test_camp " +
						"WHERE table_test.test_id = table_test_camp.test_id AND table_test.folder_id=table_folder.folder_id  AND campaign_id=#campaign_id# #sort_clause#").replaceFirst("#campaign_id#", "" + parentScope.id).replaceFirst("#sort_clause#", sortString));
			
	}else{
	
		testIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT table_folder.folder_id, table_folder.folder_name, test_id FROM table_test, table_folder " +
					"WHERE table_test.folder_id=table_folder.folder_id #sort_clause#").replaceFirst("#sort_clause#", sortString));
	
	}
	
	// Each test row carries a correlated count of its cases, and the tag filter uses the current
	// thread index.
	HashMap test2DataMap = runMapQuery((short) 1071, //all tests
			
			"SELECT tt.test_id, test_name,   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND table_test_data_tag.tag_id=#current_timetag_id#".replaceAll("#current_timetag_id#", ""+AppContext.getThreadIndex()));
			
	//Get case links
	
	HashMap testCasesMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT table_test.test_id, test_name, case_id FROM table_test, table_case WHERE table_test.test_id=table_case.test_id ORDER BY test_id"));

	//Get cases data

	HashMap case2DataMap = runMapQuery((short) 1083, //all testcases
			
			("SELECT case_id, testcase_index, testcase_name, testcase_dev_completed, testcase_auth_completed, locked FROM table_case"));
			
	//Get reusable case links
	
	HashMap rCaseIdMap = runMapQuery((short) 1000, //id2id

			("SELECT case_id, rcase_id FROM table_case WHERE reusable=1"));

	// The literal '0' columns fill the index and locked positions, so reusable cases fit the
	// reader that query 1084 shares with 1083. Keys are rcase ids, the values rCaseIdMap gives for
	// each reusable case_id.
	HashMap rcaseDataMap = runMapQuery((short) 1084, //all reusable testcases
			
			("SELECT rcase_id, '0', rcase_name, rcase_dev_completed, rcase_auth_completed, '0' FROM table_rcase"));
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - FINISH");

	// The case-link map is ordered by test_id, so query 1003 builds each test's case list as one
	// group; all eleven maps go to the generator as built.
	return ExcelReportGenerator.exportTestReport(fOutXls, parentScope, localizator, categoryMap, categoryIdMap, folderIdMap, testIdMap, test2DataMap, testCasesMap, case2DataMap, rCaseIdMap, rcaseDataMap);
	
}

/**
 * Builds the manual-testing report for one campaign: the scope id is used as the campaign id,
 * tests come in the order returned by getOrderedTestsXml, and the test, case-link and case maps
 * cover all tests, not only the campaign's.
 */
public File exportManualTestingExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "calling getTestManualTestingExcelReport()...");
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - START");
	
	HashMap mapTests = runMapQuery((short) 1071, //all tests
			
			"SELECT tt.test_id, test_name,   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND table_test_data_tag.tag_id=#current_timetag_id#".replaceAll("#current_timetag_id#", ""+AppContext.getThreadIndex()));
	
	HashMap mapTestcases = runMapQuery((short) 1003, //id2nameAndIdArray
			
			"SELECT table_test.test_id, test_name, case_id FROM table_test, table_case WHERE table_test.test_id=table_case.test_id ORDER BY test_id");
	
	HashMap mapCaseData = runMapQuery((short) 1083, //all testcases
			
			"SELECT case_id, testcase_index, testcase_name, testcase_dev_completed, testcase_auth_completed, locked FROM table_case");
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - FINISH");
	
	Vector campaignIds = new Vector();
	
	campaignIds.add(Integer.valueOf(parentScope.id));
	
	// collectIdIntegers turns the object nodes of that XML into the ordered list of ids.
	Vector orderedTests = ConnectionRecovery.collectIdIntegers(CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getOrderedTestsXml(campaignIds)), "//object"));
	
	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "ordered tests: " + orderedTests);
	
	return ExcelReportGenerator.exportManualTestingReport(fOutXls, parentScope, localizator, orderedTests, mapTests, mapTestcases, mapCaseData);

}

/**
 * Passes the call straight to the generator; no maps are prepared here.
 */
public File exportSessionExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){
	
	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "calling getSessionExcelReport()...");
	
	return ExcelReportGenerator.exportSessionReport(fOutXls, parentScope, localizator);

}

/**
 * Builds the defect report the same way, with top folders under folder 7; query 1009 reads name,
 * status, severity, priority and locked.
 */
public File exportDefectExcelReport(File fOutXls, ExportScope parentScope, CLocalization localizator){

	CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "calling getDefectExcelReport()...");

	String sortString  = "ORDER BY folder_id, defect_name";

	if(AppContext.defectSortMode==1) sortString  = "ORDER BY folder_id, defect_id";

	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - START");

	HashMap nameIdMap = runMapQuery((short) 1001, //id2name

			(("SELECT folder_id, folder_name FROM table_folder " +
					"WHERE folder_id_2=#root_folder_id# " +
					"ORDER BY folder_name").replaceFirst("#root_folder_id#", "7")));

	HashMap folderIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A " +
			"LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 " +
			"ORDER BY A.folder_id, B.folder_name"));

	HashMap defectIdMap = runMapQuery((short) 1003, //id2nameAndIdArray
			
			("SELECT table_folder.folder_id, table_folder.folder_name, defect_id FROM table_def_int, table_folder " +
					"WHERE table_def_int.folder_id=table_folder.folder_id #sort_clause#").replaceFirst("#sort_clause#", sortString));
	
	HashMap defect2DataMap = runMapQuery((short) 1009, //name, status, severity, priority
			
			("SELECT table_def_int.defect_id, defect_name, status, severity, priority, locked FROM table_def_int, table_def_int_data, table_def_int_data_tag" +
					" WHERE 1=1" +
					" #condition_current_revision_defint#").replaceAll("#condition_current_revision_defint#", SqlEscaper.defectRevisionCondition("" + AppContext.getThreadIndex())));

	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "GETTING HASHMAPS - FINISH");

	return ExcelReportGenerator.exportDefectReport(fOutXls, parentScope, localizator, nameIdMap, folderIdMap, defectIdMap, defect2DataMap);

}

}
