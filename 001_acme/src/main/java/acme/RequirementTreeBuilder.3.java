package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class RequirementTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {

    private int treeDepth;
    private int limit;
    private short defectSeverity;

    /**
     * Builds the campaign tree (folders, campaigns, schedules and exploratory sessions) as JSON,
     * restricted by the given filter expression.
     */
    public String getCampaignTree(HttpSession session, String filter) {
    	StringBuffer content = new StringBuffer();

        CTraceUtils.trace((short)3, ServerSettings.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getCampaignTree_API()...");
        
        String param_plain_text_operator="";
        String param_plain_text="";

        Vector param_nb_sessions_operators = new Vector(); // EQUALS, DIFFERS, GREATER, LOWER
        Vector param_nb_sessions_numbers = new Vector(); 
        //--- campaign sessions --------
        String param_plain_text_cs_operator="";
        String param_plain_text_cs="";

        Vector param_user_uuids_operators_10 =new Vector();
        Vector param_statuses_operators_10 = new Vector();

        Vector param_start_dates_from_10=new Vector();
        Vector param_start_dates_to_10 =new Vector();

        Vector param_stop_dates_from_10=new Vector();
        Vector param_stop_dates_to_10 =new Vector();

        Vector param_sutUuids_operators_10 = new Vector();

        System.out.println("- - - - - FILTER="+filter);
        filter = filter.trim();
        while ((filter!=null) && (filter.length()>0)) {
            StringBuffer part_type=new StringBuffer();
            StringBuffer part_operator=new StringBuffer();
            StringBuffer part_value =new StringBuffer();
            filter=SqlFilterBuilder.parseExpressionParts(filter, part_type, part_operator, part_value);

            if (part_type.toString().equalsIgnoreCase("plain_text")) {
                param_plain_text_operator=part_operator.toString();
                param_plain_text=part_value.toString();
            } else
            if (part_type.toString().equalsIgnoreCase("nb_sessions")) {
                param_nb_sessions_operators.add(part_operator.toString());
                param_nb_sessions_numbers.add(Integer.parseInt(part_value.toString()));
            } else
            if (part_type.toString().equalsIgnoreCase("plain_text_cs")) {
                param_plain_text_cs_operator=part_operator.toString();
                param_plain_text_cs=part_value.toString();
            } else 
            if (part_type.toString().equalsIgnoreCase("operator")) {
            	param_user_uuids_operators_10.addAll(CConversionUtils.delimitedStringToIntegerVector(part_value.toString()));
            } else 
            if (part_type.toString().equalsIgnoreCase("status")) {
            	param_statuses_operators_10.addAll(CConversionUtils.delimitedStringToIntegerVector(part_value.toString()));
            } else
            if (part_type.toString().equalsIgnoreCase("start_date")) {
                param_start_dates_from_10.add(part_operator.toString());
                param_start_dates_to_10.add(part_value.toString());
            } else 
            if (part_type.toString().equalsIgnoreCase("stop_date")) {
                param_stop_dates_from_10.add(part_operator.toString());
                param_stop_dates_to_10.add(part_value.toString());
            } else 
            if (part_type.toString().equalsIgnoreCase("sut")) {
            	param_sutUuids_operators_10.addAll(CConversionUtils.delimitedStringToIntegerVector(part_value.toString()));
            } else {
                    System.err.println ("invalid fieldName: "+part_type.toString());
            }
        }

        //--------------------------------------------------------------

        Vector folder_ids = AuthSessionUtils.getFolderAccessRights(session);
        CTraceUtils.trace((short)4, ServerSettings.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folder_ids);
        
        Vector team_ids = (Vector) session.getAttribute("filtered_team_ids");
        if( (team_ids==null) || (team_ids.isEmpty()) ) {
            team_ids = (Vector) session.getAttribute("team_ids");
        }

        String user_id = (String)session.getAttribute("user_id");
        String order_clause_f="ORDER BY folder_id, campaign_name";
        String order_clause_e="ORDER BY folder_id, expl_name";
        String order_clause_c="ORDER BY campaign_id, schedule_name";
        String order_clause_s="ORDER BY schedule_id, campaign_session_name, campaign_session_startDate";

        CTraceUtils.trace((short)3, ServerSettings.logLevel, true,  "[thread utils  ]  ", "getting campaign tree in main thread...");

        // root folders (restricted to the accessible folders unless team or user 10)
        HashMap root_folders;
        if ( (!team_ids.contains(10)) && (!user_id.equals("10"))  ) {
    	    root_folders = queryMap((short)1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name".replaceFirst("#root_folder_id#", "6") .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(ServerSettings.maxInClauseItems,folder_ids,"folder_id",false)   )  ); }
    	else { root_folders = queryMap((short)1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "6" ) ); }

        // all folders with their sub folders
        HashMap folders = queryMap((short)1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

        // campaigns per folder
        HashMap campaign_folders = queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, campaign_id FROM table_camp, table_folder WHERE table_camp.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_f));

        StringBuffer sql_where_camp=new StringBuffer();
        if ((param_plain_text.length()>0) && (param_plain_text_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_camp.append("AND (");
            sql_where_camp.append(     "campaign_name LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' "); 
            sql_where_camp.append("OR campaign_description LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' ");
            sql_where_camp.append(") ");
        }
        String sub_param_camp = sql_where_camp.toString();

        //---------------------
        // campaign session filter
        StringBuffer sql_where_sess=new StringBuffer();
        
        if ((param_plain_text_cs.length()>0) && (param_plain_text_cs_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_sess.append("AND (");
            sql_where_sess.append(     "campaign_session_name LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append("OR introduction LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append("OR conclusion LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append("OR context LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text_cs)+"%' ");
            sql_where_sess.append(") ");
        }

        if (param_user_uuids_operators_10.size()>0)  
        { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sess,
            		"user_id", 
            		param_user_uuids_operators_10); }
        
        if (param_statuses_operators_10.size()>0)  
        { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sess,
            		"campaign_session_status", 
            		param_statuses_operators_10); }
    	
        if ( (param_start_dates_from_10.size()>0) && (param_start_dates_to_10.size()>0) )  { 
        	for(int i=0 ; i<param_start_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_sess,
        				"campaign_session_startDate",  
        				(String) param_start_dates_from_10.get(i), 
        				(String) param_start_dates_to_10.get(i)); }}
    	
        if ( (param_stop_dates_from_10.size()>0) && (param_stop_dates_to_10.size()>0) )  {
        	for(int i=0 ; i<param_stop_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_sess,
        				"campaign_session_stopDate",  
        				(String) param_stop_dates_from_10.get(i), 
        				(String) param_stop_dates_to_10.get(i)); }}
    	
        if (param_sutUuids_operators_10.size()>0)  
        { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sess,
            		"sut_id", 
            		param_sutUuids_operators_10); }
        
        String sub_param_sess = sql_where_sess.toString();

        // campaign data (joined with the sessions only if a session filter is present)
        HashMap campaign_details = queryMap((short)1035, ( ((param_plain_text_cs.length()>0) || (param_user_uuids_operators_10.size()>0) || (param_statuses_operators_10.size()>0) || (param_start_dates_from_10.size()>0) || (param_stop_dates_from_10.size()>0) || (param_sutUuids_operators_10.size()>0)) ?
                "SELECT _camp.campaign_id, campaign_name,   (    SELECT COUNT(*)    FROM table_sess    WHERE campaign_id=_camp.campaign_id   ) _sessNumber, _camp.locked, user_id, status, campaign_session_startDate, campaign_session_stopDate,  sut_id FROM table_camp _camp, table_sess _sess WHERE _camp.campaign_id = _sess.campaign_id #filter# #filterSession#" :
                "SELECT _camp.campaign_id, campaign_name,   (    SELECT COUNT(*)    FROM table_sess    WHERE campaign_id=_camp.campaign_id   ) _sessNumber, _camp.locked FROM table_camp _camp WHERE 1=1 #filter#").replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id")).replaceFirst("#filter#", sub_param_camp).replaceFirst("#filterSession#", sub_param_sess) );
        
        // filter campaigns on their number of sessions
        if ((param_nb_sessions_operators.size()>0)) {
            for (Iterator it = campaign_details.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    int execTotal = 0;
                    try { execTotal = ((CampaignDescriptor)campaign_details.get(entry.getKey())).sessionCount;
                    } catch (Exception e) { }
                for(int o=0; o<param_nb_sessions_operators.size() ; o++) {
                    if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("EQUALS")) && (execTotal!=((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    } else if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("DIFFERS")) && (execTotal==((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    } else if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("GREATER")) && (execTotal<=((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    } else if ( (((String)param_nb_sessions_operators.get(o)).equalsIgnoreCase("LOWER")) && (execTotal>=((Integer)param_nb_sessions_numbers.get(o)).intValue()) ) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        //------------------
        // exploratory sessions
        HashMap explorations_folders = queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, expl_id FROM table_expl, table_folder WHERE table_expl.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_e));
        
        StringBuffer sql_where_expl=new StringBuffer();
        if ((param_plain_text.length()>0) && (param_plain_text_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_expl.append("AND (");
            sql_where_expl.append(     "expl_name LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' "); 
            sql_where_expl.append("OR charter LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' ");
            sql_where_expl.append("OR notes LIKE '%"+CTextUtils.escapeStringForDatabase(param_plain_text)+"%' ");
            sql_where_expl.append(")\n");
        }
        if (param_user_uuids_operators_10.size()>0)  
        { SqlFilterBuilder.appendStringInClause(sql_where_expl,
        		"tester_id", 
        		param_user_uuids_operators_10); }
        
        if ( (param_start_dates_from_10.size()>0) && (param_start_dates_to_10.size()>0) )  { 
        	for(int i=0 ; i<param_start_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_expl,
        				"startDate",  
        				(String) param_start_dates_from_10.get(i), 
        				(String) param_start_dates_to_10.get(i)); }}
    	
        if ( (param_stop_dates_from_10.size()>0) && (param_stop_dates_to_10.size()>0) )  {
        	for(int i=0 ; i<param_stop_dates_from_10.size() ; i++) {
        		SqlFilterBuilder.appendDateCondition(sql_where_expl,
        				"stopDate",  
        				(String) param_stop_dates_from_10.get(i), 
        				(String) param_stop_dates_to_10.get(i)); }}
    	
        if (param_sutUuids_operators_10.size()>0)  
        { SqlFilterBuilder.appendStringInClause(sql_where_expl,
        		"sut_id", 
        		param_sutUuids_operators_10); }
        
        HashMap explorations = null;
        String explsPart = sql_where_expl.toString();
        if (explsPart.trim().length()==0) {
            explorations = queryMap((short)1096, "SELECT expl_id, expl_name, status, startDate, stopDate FROM table_expl");
        } else {
        	explorations = queryMap((short)1096, "SELECT table_expl.expl_id, expl_name, status, startDate, stopDate FROM table_expl, table_expl_data, table_expl_data_tag WHERE table_expl.expl_id=table_expl_data.expl_id AND table_expl_data.data_id=table_expl_data_tag.data_id AND table_expl_data_tag.tag_id=#current_timetag_id# \n#filter# ".replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id")).replaceFirst("#filter#", explsPart) );
        }

        if (param_nb_sessions_operators.size()>0) {
            explorations = new HashMap();// no exploratory sessions when filtering on the number of sessions
        }

        //------------------
        // schedules

        HashMap schedule_campaigns = queryMap((short)1003, "SELECT table_camp.campaign_id, table_camp.campaign_name, schedule_id FROM table_sch, table_camp WHERE table_sch.campaign_id=table_camp.campaign_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_c));
    	
    	StringBuffer sql_where_sch=new StringBuffer();
        
        if ((param_plain_text.length()>0) && (param_plain_text_operator.equalsIgnoreCase("CONTAINS"))) {
            sql_where_sch.append("AND (");
            sql_where_sch.append(     "schedule_name LIKE '%" + CTextUtils.escapeStringForDatabase(param_plain_text) + "%' ");
            sql_where_sch.append("OR schedule_description LIKE '%" + CTextUtils.escapeStringForDatabase(param_plain_text) + "%' ");
            sql_where_sch.append(")\n");
        }
        if (param_user_uuids_operators_10.size()>0) { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sch.user_id", param_user_uuids_operators_10);
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sess.user_id", param_user_uuids_operators_10);
        }
        if (param_statuses_operators_10.size()>0)  { 
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "campaign_session_status", param_statuses_operators_10);
        }
        if ((param_start_dates_from_10.size()>0) && (param_start_dates_to_10.size()>0)) {
            for(int i=0 ; i<param_start_dates_from_10.size() ; i++) {
            	SqlFilterBuilder.appendDateCondition(sql_where_sch, "campaign_session_startDate", (String) param_start_dates_from_10.get(i), (String) param_start_dates_to_10.get(i)); }
        }
        if ((param_stop_dates_from_10.size()>0) && (param_stop_dates_to_10.size()>0))  {
            for(int i=0 ; i<param_stop_dates_from_10.size() ; i++) {
            	SqlFilterBuilder.appendDateCondition(sql_where_sch, "campaign_session_stopDate", (String) param_stop_dates_from_10.get(i), (String) param_stop_dates_to_10.get(i)); }
        }
        if (param_sutUuids_operators_10.size()>0)  { SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sch.sut_id", param_sutUuids_operators_10);
        	SqlFilterBuilder.appendStringInClause(sql_where_sch, "table_sess.sut_id", param_sutUuids_operators_10);
        }

        String sql_where_sched_string = sql_where_sch.toString();
        HashMap schedule_details=null;
        if (sql_where_sched_string.trim().length()==0) {
            schedule_details = queryMap((short)1095, "SELECT schedule_id, schedule_name, schedule_nextStartDate FROM table_sch");
        } else {
        	schedule_details = queryMap((short)1095, "SELECT table_sch.schedule_id, schedule_name, schedule_nextStartDate FROM table_sch, table_sess WHERE table_sch.schedule_id = table_sess.schedule_id #filter#".replaceFirst("#filter#", sql_where_sched_string ));
        }

        // sessions of each schedule
        HashMap schedule_details_sessions = queryMap((short)1003, "SELECT table_sch.schedule_id, table_sch.schedule_name, campaign_session_id FROM table_sess, table_sch WHERE table_sess.schedule_id=table_sch.schedule_id #sort_clause#".replaceFirst("#sort_clause#", order_clause_s));
        
        appendRootNodes(session, folder_ids, root_folders, folders, campaign_folders, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, content, team_ids, user_id);
        
        return content.toString();
    }
    
    private void appendRootNodes(HttpSession session, Vector folder_ids, HashMap folderNames, HashMap folderLabels, HashMap listFoldersMap, 
    		HashMap campaign_details, HashMap explorations_folders, HashMap explorations, HashMap schedule_campaigns, HashMap schedule_details, HashMap schedule_details_sessions,
    		StringBuffer cacheOut,
    		Vector team_ids, String user_id) {

        cacheOut.append("[");

        boolean folder_displayed = false;
        Iterator itFolder = folderNames.keySet().iterator();
        while (itFolder.hasNext()) {
            int rootKey=(Integer)itFolder.next();

            // skip the reserved folders and the recycle bin, and keep only the accessible folders
            if ((rootKey>13) && (rootKey!=ServerSettings.recycleBinFolderId)
                    && ( team_ids.contains(10) || user_id.equals("10") || (folder_ids.contains(rootKey)) ) ){

                CNameAndIdArrayDescriptor rootFolder = (CNameAndIdArrayDescriptor) folderLabels.get(rootKey);
                if(rootFolder != null) {	
                    CTraceUtils.trace((short) 4, ServerSettings.logLevel, true,  "[thread utils  ]  ", "   rootFolder: "+ rootFolder);
                                            
                    if (folder_displayed) cacheOut.append(",");
                    else folder_displayed=true;
                    cacheOut.append("{\"type\":\"fl\",\"id\":"+rootKey+",\"name\":\""+CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(rootFolder.name))+"\",\"childs\":[");

                    appendFolderNodes(session, folder_ids, folderLabels, listFoldersMap, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, rootKey, rootFolder, cacheOut, team_ids, user_id);
                        
                    cacheOut.append("]}");
                }
            }
        }

        // recycle bin
        if ((session!=null) && ApiResponses.hasRight(session, 2005)) {
	        int rootKey = ServerSettings.recycleBinFolderId;
	        if (folder_displayed) cacheOut.append(",");
	        cacheOut.append("{\"type\":\"rb\",\"id\":"+ServerSettings.recycleBinFolderId+",\"name\":\"" + ((CLocalization)session.getAttribute("localization")).getTerm("label.Recycle_bin")+"\",\"childs\":[");
	        appendFolderNodes(session, folder_ids, folderLabels, listFoldersMap, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, rootKey, (CNameAndIdArrayDescriptor) folderLabels.get(Integer.valueOf(ServerSettings.recycleBinFolderId)), cacheOut, team_ids, user_id);
	        cacheOut.append("]}");
        }
       
        cacheOut.append("]");	
    }
    
  private void appendFolderNodes(HttpSession session, Vector folder_ids, HashMap folderNames, HashMap listFoldersMap, HashMap campaign_details, HashMap explorations_folders, HashMap explorations, HashMap schedule_campaigns, HashMap schedule_details, HashMap schedule_details_sessions, int oFolderID, CNameAndIdArrayDescriptor oFolderData, StringBuffer oChaine, Vector team_ids, String user_id) {
        // Node formats:
        //        {"type":"fl", "id":id_folder, "name":"folder name","childs":[]},
        //        {"type":"c", "id":id_camp, "name":"campaign name","freeze":...,"nbC":x,"nbCs":y,"childs":[]},
        //        {"type":"es", "id":id_es, "name":"session name","startDate":"startDate","stopDate":"stopDate","status":status,"nbEs":x},
        //        {"type":"sc", "id":id_sch, "name":"schedule name","freeze":0,"nbSc":x,"nbCs":y}
    	
    	boolean subfolder_displayed = false;
    	
        // step 1 : accessible sub folders
        if (oFolderData != null && oFolderData.idArray != null) {
            Iterator it = ((ArrayList) oFolderData.idArray).iterator();
            while (it.hasNext()) {
                    int k = (Integer)it.next();

                    if (team_ids.contains(10) || user_id.equals("10") || (folder_ids.contains(k)) ) {                	
    	                	if (subfolder_displayed) oChaine.append(",");
    	                	else subfolder_displayed=true;
    	                	oChaine.append("{\"type\":\"fl\", \"id\":"+k+",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(((CNameAndIdArrayDescriptor) folderNames.get(Integer.valueOf(k))).name))+"\",\"childs\":[");
    	                	
    	                	CNameAndIdArrayDescriptor oFolderD = (CNameAndIdArrayDescriptor) folderNames.get(k);
    	                	if(oFolderD != null) appendFolderNodes(session, folder_ids, folderNames, listFoldersMap, campaign_details, explorations_folders, explorations, schedule_campaigns, schedule_details, schedule_details_sessions, k, oFolderD, oChaine, team_ids, user_id);
    	                	
    	                	oChaine.append("]}");
                    }
            }            
        }
                
        // step 2 : the campaigns of the folder with their schedules
        CNameAndIdArrayDescriptor oValCampaign = (CNameAndIdArrayDescriptor) listFoldersMap.get((Integer)oFolderID);
        if(oValCampaign != null) {	
            CTraceUtils.trace((short) 4, ServerSettings.logLevel, true,  "[thread utils  ]  ", "      folder: "+ oValCampaign);
            
            Iterator it3 = ((ArrayList) oValCampaign.idArray).iterator();
            while (it3.hasNext()) {
                    int k2 = (Integer)it3.next();
                    CampaignDescriptor oVal = (CampaignDescriptor) campaign_details.get(k2);
                    
                    if(k2 == ServerSettings.hiddenCampaignId) continue;

                    if(oVal == null) {
                    	CTraceUtils.trace((short)4, ServerSettings.logLevel, true, "[thread utils  ]  ", "missing or filtered campaign data " + k2);
                    	continue;
                    }
                    
                    CTraceUtils.trace((short)4, ServerSettings.logLevel, true, "[thread utils  ]  ", "         campaign: " + oVal);
                    
                    if (subfolder_displayed) oChaine.append(",");
                	else subfolder_displayed=true;
                	
	                oChaine.append(
	                    "{\"type\":\"c\",\"id\":" + k2 + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(oVal.name)) + "\",\"freeze\":" + oVal.frozen + ",\"nbC\":1,\"nbCs\":"+oVal.sessionCount+", \"childs\":[");

	                CNameAndIdArrayDescriptor oValExecution = (CNameAndIdArrayDescriptor) schedule_campaigns.get(k2);
	                if(oValExecution != null) {	
	                	CTraceUtils.trace((short) 4, ServerSettings.logLevel, true,  "[thread utils  ]  ", "      campaign schedules: "+ oValExecution);
	                	
	                	boolean exec_displayed=false;
    	            	Iterator it4 = ((ArrayList) oValExecution.idArray).iterator();
    	                while (it4.hasNext()) {
    	                        int k3 = (Integer)it4.next();
    	                        
    	                        ScheduleDescriptor oValSess = (ScheduleDescriptor) schedule_details.get(k3);
    	                        
    	                        if(oValSess == null) {
    	                        	CTraceUtils.trace((short) 4, ServerSettings.logLevel, true,  "[thread utils  ]  ", "missing or filtered schedule data "+ k3);
    	                        	continue;
    	                        }
    	                        int execTotal = 0;
    	                        CNameAndIdArrayDescriptor oValSession = (CNameAndIdArrayDescriptor) schedule_details_sessions.get(k3);
    	                        if(oValSession != null) execTotal = oValSession.idArray.size();
                                                
    	                        CTraceUtils.trace((short) 4, ServerSettings.logLevel, true,  "[thread utils  ]  ", "         schedule: "+ oValSess);
    	                        
    	                        if(exec_displayed) oChaine.append(",");
    	                        else exec_displayed=true;
    	                        
    	                        oChaine.append("{\"type\":\"sc\",\"id\":"+ k3 +",\"name\":\""+CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(oValSess.name))+"\",\"freeze\":0,\"nbSc\":1,\"nbCs\":"+execTotal+"}");
    	                }
	            }
	                
                oChaine.append("]}");
            }
        }

        // step 3 : the exploratory sessions of the folder
        CNameAndIdArrayDescriptor oValExplo = (CNameAndIdArrayDescriptor) explorations_folders.get(oFolderID);
        if(oValExplo != null) {	
            CTraceUtils.trace((short) 4, ServerSettings.logLevel, true,  "[thread utils  ]  ", "      folder exploratory sessions: "+ oValExplo);
            
            Iterator it2 = ((ArrayList) oValExplo.idArray).iterator();
            while (it2.hasNext()) {
                    int k2 = (Integer)it2.next();
                    ExploratorySessionDescriptor oLatestExplo = (ExploratorySessionDescriptor) explorations.get(k2);
                    
                    if(oLatestExplo == null) {
                    	CTraceUtils.trace((short)4, ServerSettings.logLevel, true, "[thread utils  ]  ", "missing or filtered exploratory session data " + k2);
                    	continue;
                    }
                    
                    CTraceUtils.trace((short)4, ServerSettings.logLevel, true, "[thread utils  ]  ", "         exploratory session: " + oLatestExplo);
                    
                    if (subfolder_displayed) oChaine.append(",");
                	else subfolder_displayed=true;
                	
	                oChaine.append(
	                    "{\"type\":\"es\",\"id\":" + k2 + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(oLatestExplo.name)) + "\",\"startDate\":\"" + oLatestExplo.startDate + "\",\"stopDate\":\"" + oLatestExplo.stopDate + "\",\"status\":\""+oLatestExplo.status+"\",\"nbEs\":1}");
            }
        }
    }
}
