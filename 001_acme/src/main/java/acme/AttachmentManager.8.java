package acme;

import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Vector;

// Builds and runs the SQL that inserts change records, configurations and user roles, and that
// links folders, companies and categories to user groups.
// GlobalSettings2.databaseType selects the SQL form: 1 and 4 use a multi-row VALUES list,
// 2 uses INSERT ALL ... SELECT * FROM dual, 3 uses SELECT ... UNION ALL.
public class AttachmentManager implements ReportExportable
{
  public int insertChanges (String type, Vector ids, String dateSubmitted, String userId, String action, String information) 
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting change on "+type+" "+ids+"...");
    String cutInformation;
    if (information==null) cutInformation="";
    else
    if (information.length()>=254) cutInformation=CTextUtils.left(information, 254);
    else cutInformation=information;
        
    if (ids!=null && ids.size()>0)
    {
      Vector sqls = new Vector();
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_change (type, id, date_submitted, user_id, action, information) VALUES #LOOP_START#(#type#, #id#, #date_submitted#, #user_id#, #action#, #information#)#LOOP_STOP#"
                .replaceAll("#type#", type)
                .replaceAll("#date_submitted#", CSqlUtils.dateTime(dateSubmitted,GlobalSettings2.databaseType))
                .replaceAll("#user_id#", userId)
                .replaceAll("#action#", action)
                .replaceAll("#information#", "'"+SqlEscaper.escape(cutInformation)+"'")                                              
                , "#id#", ids, ",");
      else if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_change (type, id, date_submitted, user_id, action, information) VALUES (#type#, #id#, #date_submitted#, #user_id#, #action#, #information#)#LOOP_STOP# SELECT * FROM dual"
                .replaceAll("#type#", type)
                .replaceAll("#date_submitted#", CSqlUtils.dateTime(dateSubmitted,GlobalSettings2.databaseType))
                .replaceAll("#user_id#", userId)
                .replaceAll("#action#", action)
                .replaceAll("#information#", "'"+SqlEscaper.escape(cutInformation)+"'")                              
                , "#id#", ids, " ");
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_change (type, id, date_submitted, user_id, action, information) #LOOP_START#SELECT #type#, #id#, #date_submitted#, #user_id#, #action#, #information# #LOOP_STOP#"
                .replaceAll("#type#", type)
                .replaceAll("#date_submitted#", CSqlUtils.dateTime(dateSubmitted,GlobalSettings2.databaseType))
                .replaceAll("#user_id#", userId)
                .replaceAll("#action#", action)
                .replaceAll("#information#", "'"+SqlEscaper.escape(cutInformation)+"'")                              
                , "#id#", ids, "UNION ALL ");
      return executeSqlBatch ((short) 2, sqls);
    }
    else return 0;
  }
  
  public int insertChangesWithInfos (String type, Vector ids, Vector infos, String dateSubmitted, String userId, String action) 
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", 
            "inserting change on type="+type+" ids="+ids+" infos="+infos+" ...");
    int inserted = 0;
    if (ids!=null)
    {
      for (int i=0; i<ids.size(); ++i)
      {
        String id=(String)ids.get(i);
        String cutInformation = "";        
        try
        {
          String information = (String)infos.get(i);
          if (information==null) cutInformation="";
          else
          if (information.length()>=254) cutInformation=CTextUtils.left(information, 254);
          else cutInformation=information;
        }
        catch (ArrayIndexOutOfBoundsException e) {}

        inserted += insertChange(type, id, dateSubmitted, userId, action, cutInformation);
      }  
    }
    return inserted;
  }
  
  public int insertConfiguration (String jarName, String confName, String confData) 
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting configuration on "+jarName+" "+confName+"...");
    return executeSqlQuery ((short) 1, CSqlUtils.computeStatement(
            "INSERT INTO table_conf (jar_name, conf_name, conf_data) VALUES (#jar_name#, #conf_name#, #conf_data#)",            
            new String [][] 
            {
              {"#jar_name#", "'"+SqlEscaper.escape(jarName)+"'"}, 
              {"#conf_name#", "'"+SqlEscaper.escape(confName)+"'"},
              {"#conf_data#", "'"+SqlEscaper.escape(confData)+"'"}
            }
            ), "conf_id");
  }  
  
  public int insertUserRole (String userId, String userProfileId, String userGroupId) 
  {    
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting user "+userId+" role as profile "+userProfileId+" on team "+userGroupId+"...");
    return executeSqlQuery ((short) 1, CSqlUtils.computeStatement(
            "INSERT INTO table_user_role (user_id, usergroup_id, userprofile_id) VALUES (#user_id#, #usergroup_id#, #userprofile_id#)",            
            new String [][] 
            {
              {"#user_id#", "'"+SqlEscaper.escape(userId)+"'"}, 
              {"#userprofile_id#", "'"+SqlEscaper.escape(userProfileId)+"'"}, 
              {"#usergroup_id#", "'"+SqlEscaper.escape(userGroupId)+"'"}
            }
            ), null);
  }
  
  public int insertUserRoles (Vector userIds, String userProfileId, String userGroupId) 
  {
    CTraceUtils.trace ((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "inserting users "+userIds+" role with profile "+userProfileId+" on team "+userGroupId+"...");
    Vector sqls = new Vector();
    if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
      sqls=CSqlUtils.computeMultipleStatement (
              "INSERT INTO table_user_role VALUES #LOOP_START#(#user_id#, #usergroup_id#, #userprofile_id#)#LOOP_STOP#"                                    
              .replaceFirst ("#usergroup_id#", userGroupId)
              .replaceFirst ("#userprofile_id#", userProfileId)
              , "#user_id#", userIds, ",");
    else
    if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
              "INSERT ALL #LOOP_START#INTO table_user_role VALUES (#user_id#, #usergroup_id#, #userprofile_id#)#LOOP_STOP# SELECT * FROM dual"                                    
              .replaceFirst ("#usergroup_id#", userGroupId)
              .replaceFirst ("#userprofile_id#", userProfileId)
              , "#user_id#", userIds, " ");
    else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_user_role #LOOP_START#SELECT #user_id#, #usergroup_id#, #userprofile_id# #LOOP_STOP#"
                .replaceFirst ("#usergroup_id#", userGroupId)
                .replaceFirst ("#userprofile_id#", userProfileId)
                , "#user_id#", userIds, "UNION ALL ");    
    return executeSqlBatch ((short) 2, sqls);
  }
  
  // ------------ table_usergroup_folder ----------------------------------------------
  
  public int replaceUserGroupFolders (Vector folderIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting folders "+folderIds+" to user group "+userGroupId+"...");
    int deleted = ServiceLocator.getInstance().deleteUserGroupFolders (userGroupId);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete folders...");
      return -1;
    }
    return addFoldersToUserGroup  (folderIds, userGroupId);
  }
  
  public int replaceRequirementExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting requirement external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    int deleted = ServiceLocator.getInstance().deleteRequirementExternalFolders (userGroupId, connectorIndex);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete folders...");
      return -1;
    }
    return addRequirementExternalFolders  (folderIds, userGroupId, connectorIndex);
  }
  
  public int replaceBugExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting bug external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    int deleted = ServiceLocator.getInstance().deleteBugExternalFolders (userGroupId, connectorIndex);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete folders...");
      return -1;
    }
    return addDefectExternalFolders (folderIds, userGroupId, connectorIndex);
  }

  public int addFoldersToUserGroup (Vector folderIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add folders "+folderIds+" to user group "+userGroupId+"...");
    if (folderIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder VALUES #LOOP_START#(#usergroup_id#, #folder_id#)#LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_folder VALUES (#usergroup_id#, #folder_id#)#LOOP_STOP# SELECT * FROM dual",
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, " ");            
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder #LOOP_START#SELECT #usergroup_id#, #folder_id# #LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  public int addRequirementExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add requirement external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    if (folderIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_req_folder VALUES #LOOP_START#(#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_req_folder VALUES (#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP# SELECT * FROM dual"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, " ");            
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_req_folder #LOOP_START#SELECT #usergroup_id#, #conn_index#, #folder_id# #LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  public int addDefectExternalFolders (Vector folderIds, String userGroupId, String connectorIndex)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add defect external folders "+folderIds+" to user group "+userGroupId+" on connectorIndex "+connectorIndex+"...");
    if (folderIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_def_folder VALUES #LOOP_START#(#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_def_folder VALUES (#usergroup_id#, #conn_index#, #folder_id#)#LOOP_STOP# SELECT * FROM dual"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, " ");            
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_def_folder #LOOP_START#SELECT #usergroup_id#, #conn_index#, #folder_id# #LOOP_STOP#"
                .replaceFirst("#conn_index#", connectorIndex),
                "#usergroup_id#", userGroupId, "#folder_id#", folderIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
    
  public int addUserGroupsToFolder (Vector userGroupIds, String folderId)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add user group "+userGroupIds+" to folder "+folderId+"...");
    if (userGroupIds.size()>0)
    {
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder VALUES #LOOP_START#(#usergroup_id#, #folder_id#)#LOOP_STOP#",
                "#folder_id#", folderId, "#usergroup_id#", userGroupIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_folder VALUES (#usergroup_id#, #folder_id#)#LOOP_STOP# SELECT * FROM dual",
                "#folder_id#", folderId, "#usergroup_id#", userGroupIds, " ");            
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_folder #LOOP_START#SELECT #usergroup_id#, #folder_id# #LOOP_STOP#",
                 "#folder_id#", folderId, "#usergroup_id#", userGroupIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  
  public int copyUserGroupsFromParentFolder (String parentFolderId, String folderId)
  {
    CTraceUtils.trace ((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", 
            "affecting add user group from parent folder "+parentFolderId+" to folder "+folderId+"...");
    return executeSqlQuery ((short) 1,
            "INSERT INTO table_usergroup_folder(usergroup_id, folder_id) SELECT usergroup_id, #folder_id# FROM table_usergroup_folder WHERE folder_id=#parent_folder_id#"
            .replaceFirst("#folder_id#", folderId)
            .replaceFirst("#parent_folder_id#", parentFolderId), null);
  }
          
  
  // ------------ table_usergroup_company -------------------------------------------------------
  
  public int copyUserGroupsFromCompany (String companyId, String folderId)
  {
    CTraceUtils.trace ((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", 
            "affecting add user group from company "+companyId+" to folder "+folderId+"...");
    return executeSqlQuery ((short) 1,
            "INSERT INTO table_usergroup_folder(usergroup_id, folder_id) SELECT usergroup_id, #folder_id# FROM table_usergroup_company WHERE company_id=#company_id#"
            .replaceFirst("#folder_id#", folderId)
            .replaceFirst("#company_id#", companyId), null);
  }
  
  /**
   * replaces the companies of a user group
   */
  public int replaceCompanies (Vector companyIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting companies "+companyIds+" to user group "+userGroupId+"...");
    int deleted = ServiceLocator.getInstance().deleteUserGroupCompanies (userGroupId);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete companies...");
      return -1;
    }
    return addCompaniesToUserGroup (companyIds, userGroupId);
  }
  
  public int addCompaniesToUserGroup (Vector companyIds, String userGroupId)
  {
    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add companies "+companyIds+" to user group "+userGroupId+"...");
    if (companyIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company VALUES #LOOP_START#(#usergroup_id#, #company_id#)#LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#company_id#", companyIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_company VALUES (#usergroup_id#, #company_id#)#LOOP_STOP# SELECT * FROM dual",
                "#usergroup_id#", userGroupId, "#company_id#", companyIds, " ");            
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company #LOOP_START#SELECT #usergroup_id#, #company_id# #LOOP_STOP#",
                 "#usergroup_id#", userGroupId, "#company_id#", companyIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  public int addUserGroupsToCompany (Vector userGroupIds, String companyId)
  {
    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add user group "+userGroupIds+" to company "+companyId+"...");
    if (userGroupIds.size()>0)
    {
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company VALUES #LOOP_START#(#usergroup_id#, #company_id#)#LOOP_STOP#",
                "#company_id#", companyId, "#usergroup_id#", userGroupIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_company VALUES (#usergroup_id#, #company_id#)#LOOP_STOP# SELECT * FROM dual",
                "#company_id#", companyId, "#usergroup_id#", userGroupIds, " ");            
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_company #LOOP_START#SELECT #usergroup_id#, #company_id# #LOOP_STOP#",
                 "#company_id#", companyId, "#usergroup_id#", userGroupIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
    
  // ------------ table_usergroup_category -------------------------------------------------------
  
  public int copyUserGroupsFromCategory (String categoryId, String folderId)
  {
    CTraceUtils.trace ((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", 
            "affecting add user group from categoryId "+categoryId+" to folder "+folderId+"...");
    return executeSqlQuery ((short) 1,
            "INSERT INTO table_usergroup_folder(usergroup_id, folder_id) SELECT usergroup_id, #folder_id# FROM table_usergroup_category WHERE category_id=#category_id#"
            .replaceFirst("#folder_id#", folderId)
            .replaceFirst("#category_id#", categoryId), null);
  }
  
  /**
   * replaces the categories of a user group
   */
  public int replaceCategories (Vector categoryIds, String userGroupId)
  {
    CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting categories "+categoryIds+" to user group "+userGroupId+"...");
    int deleted = ServiceLocator.getInstance().deleteUserGroupCategories (userGroupId);
    if (deleted==-1) 
    {
      CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "couldn't delete categories...");
      return -1;
    }
    return addCategoriesToUserGroup (categoryIds, userGroupId);
  }
  
  public int addCategoriesToUserGroup (Vector categoryIds, String userGroupId)
  {
    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add categories "+categoryIds+" to user group "+userGroupId+"...");
    if (categoryIds.size()>0)
    {        
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category VALUES #LOOP_START#(#usergroup_id#, #category_id#)#LOOP_STOP#",
                "#usergroup_id#", userGroupId, "#category_id#", categoryIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_category VALUES (#usergroup_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual",
                "#usergroup_id#", userGroupId, "#category_id#", categoryIds, " ");                        
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category #LOOP_START#SELECT #usergroup_id#, #category_id# #LOOP_STOP#",
                 "#usergroup_id#", userGroupId, "#category_id#", categoryIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }
  
  
  public int addUserGroupsToCategory (Vector userGroupIds, String categoryId)
  {
    CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "affecting add user group "+userGroupIds+" to category "+categoryId+"...");
    if (userGroupIds.size()>0)
    {
      Vector sqls = new Vector();          
      if (GlobalSettings2.databaseType==1 || GlobalSettings2.databaseType==4) 
        sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category VALUES #LOOP_START#(#usergroup_id#, #category_id#)#LOOP_STOP#",
                "#category_id#", categoryId, "#usergroup_id#", userGroupIds, ",");                        
      else
      if (GlobalSettings2.databaseType==2) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT ALL #LOOP_START#INTO table_usergroup_category VALUES (#usergroup_id#, #category_id#)#LOOP_STOP# SELECT * FROM dual",
                "#category_id#", categoryId, "#usergroup_id#", userGroupIds, " ");                        
      else if (GlobalSettings2.databaseType==3) sqls=CSqlUtils.computeMultipleStatement (
                "INSERT INTO table_usergroup_category #LOOP_START#SELECT #usergroup_id#, #category_id# #LOOP_STOP#",
                 "#category_id#", categoryId, "#usergroup_id#", userGroupIds, "UNION ALL ");                      
      int inserted = 0;
      try
      {
        inserted = executeSqlBatch ((short) 2, sqls);
      }
      catch (Exception e)
      {
      }
      return inserted;
    }
    else return 0;
  }

  
}
