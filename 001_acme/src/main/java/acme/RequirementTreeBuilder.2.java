package acme;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.http.HttpSession;

public class RequirementTreeBuilder implements
		PresetValues,
		ReportExportable,
		ReportQueries,
		ShortSamples,
		IConstants,
		IConstantsResults
{
	private int treeDepth;
    private int treeWidth;
    
    public String getTestTree(
    		HttpSession session,
			String filter)
	{
		StringBuffer tree = new StringBuffer();
		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getTestTree_API()...");
		
		System.out.println ("- - - - - FILTER="+filter); 
		
		String txtFilterOp = "";
		String txtFilterValue = "";
		Vector vAuthoredBy = new Vector();
		Vector vStatus2 = new Vector();
		Vector vPriority2 = new Vector();
		Vector vFreezeStatus2 = new Vector();
		Vector vType2 = new Vector();
		Vector vExecutabilityOp = new Vector();	
		Vector vExecutabilityValue = new Vector();	
		Vector vNbTestcasesOp = new Vector();	
		Vector vNbTestcasesValue = new Vector();	
		Vector vLastModifiedOp = new Vector();	
		Vector vLastModifiedValue = new Vector();
		Vector vCustomFieldTypeIdNameOp = new Vector();
		Vector vAttributeTypeIdNameOp = new Vector();
		
		String txtFilterOpTc = "";
		String txtFilterValueTc = "";
		Vector vAuthTcStatus = new Vector();
		Vector vAutomTcStatus = new Vector();
		
		String txtFilterOpRtc = "";
		String txtFilterValueRtc = "";
		Vector vAuthRtcStatus = new Vector();
		Vector vAutomRtcStatus = new Vector();
		
		String remainingFilter = filter.trim();
		while(remainingFilter != null && remainingFilter.length() > 0)
		{
	        StringBuffer name = new StringBuffer();
	        StringBuffer operator = new StringBuffer();
	        StringBuffer value = new StringBuffer();
			remainingFilter = SqlFilterBuilder.parseExpressionParts(remainingFilter, name, operator, value);
			
			String szName = name.toString();
			String szOperator = operator.toString();
			String szValue = value.toString();
			
			//txt
			if (szName.equalsIgnoreCase("plain_text"))
			{
				txtFilterOp = szOperator;
				txtFilterValue = szValue;
			}
			

			//authoredBy
			else if (szName.equalsIgnoreCase("assigned_to"))
			{
				vAuthoredBy.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//status
			else if (szName.equalsIgnoreCase("status"))
			{
				System.out.println ("status: "+szOperator+" "+szValue); 
				vStatus2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//priority
			else if (szName.equalsIgnoreCase("priority"))
			{
				vPriority2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//freezeStatus
			else if (szName.equalsIgnoreCase("freeze_status"))
			{
				vFreezeStatus2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//type
			else if (szName.equalsIgnoreCase("type"))
			{
				vType2.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}

			//executability
			else if (szName.equalsIgnoreCase("executability"))
			{
				vExecutabilityOp.add(szOperator);
				vExecutabilityValue.add(Integer.parseInt(szValue));
			}
			
			//nbTestcases
			else if (szName.equalsIgnoreCase("nb_testcases"))
			{
				vNbTestcasesOp.add(szOperator);
				vNbTestcasesValue.add(Integer.parseInt(szValue));
			}
			
			//lastModified
			else if (szName.equalsIgnoreCase("last_modified"))
			{
				vLastModifiedOp.add(szOperator);
				vLastModifiedValue.add(szValue);
			}
			
			//customFields
	        else if (szName.startsWith("field_"))
	        {
	        	int typeId = -1;
	        	int idCustomField = -1;
	        	
				if (szName.startsWith("field_string_choice_"))
				{
		        	typeId = 5;
		        	idCustomField = Integer.parseInt(szName.substring(20, szName.length()));
				}
				else if (szName.startsWith("field_string_"))
				{
		        	typeId = 1;
		        	idCustomField = Integer.parseInt(szName.substring(13, szName.length()));
				}
				else if (szName.startsWith("field_integer_"))
				{
					typeId = 2;
		        	idCustomField = Integer.parseInt(szName.substring(14, szName.length()));
				}
				else if (szName.startsWith("field_boolean_"))
				{
					typeId = 3;
		        	idCustomField = Integer.parseInt(szName.substring(14, szName.length()));
				}
				else if (szName.startsWith("field_html_"))
				{
					typeId = 4;
		        	idCustomField = Integer.parseInt(szName.substring(11, szName.length()));
				}
				else if (szName.startsWith("field_date_"))
				{
					typeId = 6;
		        	idCustomField = Integer.parseInt(szName.substring(11, szName.length()));
				}
				else if (szName.startsWith("field_user_"))
				{
					typeId = 7;
		        	idCustomField = Integer.parseInt(szName.substring(11, szName.length()));
				}
				else if (szName.startsWith("field_usergroup_"))
				{
					typeId = 8;
		        	idCustomField = Integer.parseInt(szName.substring(16, szName.length()));
				}
				else
				{
					System.err.println("invalid fieldName: "+szName);
					continue;
				}
				vCustomFieldTypeIdNameOp.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(idCustomField, (short)typeId, szOperator, szValue));
	        }
			
			//attributes
	        else if (szName.startsWith("attr_"))
	        {
	        	int typeId = -1;
	        	int idAttribute = -1;
	        	
				if (szName.startsWith("attr_string_"))
				{
					typeId = 1;
		        	idAttribute = Integer.parseInt(szName.substring(12, szName.length()));
				}
				else if (szName.startsWith("attr_integer_"))
				{
					typeId = 2;
		        	idAttribute = Integer.parseInt(szName.substring(13, szName.length()));
				}
				else if (szName.startsWith("attr_boolean_"))
				{
					typeId = 3;
		        	idAttribute = Integer.parseInt(szName.substring(13, szName.length()));
				}
				else
				{
					System.err.println("invalid attrName: "+szName);
					continue;
				}
				vAttributeTypeIdNameOp.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(idAttribute, (short)typeId, szOperator, szValue));
	        }
			
			//txtTcFilter
			else if (szName.equalsIgnoreCase("plain_text_tc"))
			{
				System.out.println ("plain_text_tc: "+szOperator+" "+szValue);
				txtFilterOpTc = szOperator;
				txtFilterValueTc = szValue;
			}

			//authTcStatus
			else if (szName.equalsIgnoreCase("authored"))
			{
				System.out.println ("authored: "+szOperator+" "+szValue);
				vAuthTcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//automTcStatus
			else if (szName.equalsIgnoreCase("automated"))
			{
				System.out.println ("automated: "+szOperator+" "+szValue);
				vAutomTcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//txtRTcFilter
			else if (szName.equalsIgnoreCase("plain_text_rtc"))
			{
				txtFilterOpRtc = szOperator;
				txtFilterValueRtc = szValue;
			}

			//authRTcStatus
			else if (szName.equalsIgnoreCase("authored_rtc"))
			{
				vAuthRtcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			//automRTcStatus
			else if (szName.equalsIgnoreCase("automated_rtc"))
			{
				vAutomRtcStatus.addAll(CConversionUtils.delimitedStringToIntegerVector(szValue));
			}
			
			else
			{
				System.err.println("invalid fieldName: "+szName);
			}
		}

		Vector vCategoryAccessRights = com.zenrano.xapiserver.AccessRightsUtils.getCategoryAccessRights(session);
		Vector vFolderAccessRights = com.zenrano.xapiserver.AccessRightsUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short)4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights="+vFolderAccessRights);
		Vector vTeamIds = (Vector)session.getAttribute("filtered_team_ids");
		if(vTeamIds == null || vTeamIds.isEmpty())
		{
			vTeamIds = (Vector)session.getAttribute("team_ids");
		}
		String userId = (String)session.getAttribute("user_id");
		String orderClauseTest = "ORDER BY folder_id, test_name";
		String orderClauseRCase = "ORDER BY folder_id, rcase_name";
		HashMap categoryMap;
		HashMap categoryFolderMap;
		HashMap folderMap;
		HashMap folderTestMap;
		HashMap hashMapTests;
		HashMap rcaseFolderMap;
		HashMap rcaseMap;
		HashMap[] connectorMaps = new HashMap[GlobalSettings2.connectorSettings.nbConnectors];

		CTraceUtils.trace((short)3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting test tree in main thread...");
			
			if(vTeamIds.contains(10) || userId.equals("10"))
			{
				categoryMap = this.queryMap((short)1005, "SELECT table_category.category_id, category_name, category_envDesc, category_jarName FROM table_category ORDER BY category_name");
				categoryFolderMap = queryMap((short)1002, "SELECT table_category.category_id, folder_id FROM table_category, table_folder WHERE table_category.category_id=table_folder.category_id AND folder_id_2=#root_folder_id# ORDER BY table_category.category_id, folder_name".replaceFirst("#root_folder_id#", "5"));
			}
			else
			{
				categoryMap = this.queryMap((short)1005, "SELECT table_category.category_id, category_name, category_envDesc, category_jarName FROM table_category WHERE #category_ids# ORDER BY category_name".replaceFirst("#category_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.inClauseChunkSize, vCategoryAccessRights, "category_id", false)));
				categoryFolderMap = queryMap((short)1002, "SELECT table_category.category_id, folder_id FROM table_category, table_folder WHERE table_category.category_id=table_folder.category_id AND folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY table_category.category_id, folder_name".replaceFirst("#root_folder_id#", "5").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.inClauseChunkSize, vFolderAccessRights, "folder_id", false)));
			}
			folderMap = this.queryMap((short)1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");
			rcaseFolderMap = this.queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, rcase_id FROM table_rcase, table_folder WHERE table_rcase.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClauseRCase));
			
				boolean filterTests = txtFilterValue.length() > 0 //TXT
				|| vAuthoredBy.size() > 0 //AOS1
				|| vStatus2.size() > 0 //STATUS2
				|| vPriority2.size() > 0 //PRIORITY2
				|| vFreezeStatus2.size() > 0 //FREEZE_STATUS2
				|| vType2.size() > 0 //TYPE2
				|| vExecutabilityOp.size() > 0 //EXECUTABILITY
				|| vNbTestcasesOp.size() > 0 //NB_TESTCASES
				|| vLastModifiedOp.size() > 0 //LAST_MODIFIED
				|| vCustomFieldTypeIdNameOp.size() > 0 //CUSTOM FIELDS
				|| vAttributeTypeIdNameOp.size() > 0 //ATTRIBUTES
				|| txtFilterValueTc.length() > 0 //TEST-TXTTC
				|| vAuthTcStatus.size() > 0 //TEST-AUTHSCRIPT
				|| vAutomTcStatus.size() > 0; //TEST-AUTOMSCRIPT

				boolean filterRCases = txtFilterValueRtc.length() > 0 //TXTRTC
				|| vAuthRtcStatus.size() > 0 //RTC-AUTHSCRIPT
				|| vAutomRtcStatus.size() > 0; //RTC-AUTOMSCRIPT
				
				if (filterRCases)
				{
					StringBuffer filter2 = new StringBuffer();
					
					//TXT RTC
					if (txtFilterValueRtc.length() > 0
							&& txtFilterOpRtc.equalsIgnoreCase("CONTAINS"))
					{
						filter2.append("AND (");
						filter2.append("rcase_name LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append("OR testcase_steps LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append("OR testcase_description LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append("OR table_rcase_data.additional_info LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueRtc)+"%' ");
						filter2.append(") ");
					}
					
					if (vAuthRtcStatus.size() > 0)
					{
						SqlFilterBuilder.appendNumericInClause(filter2, "rcase_auth_completed", vAuthRtcStatus);
					}
					
					if (vAutomRtcStatus.size() > 0)
					{
						SqlFilterBuilder.appendNumericInClause(filter2, "rcase_dev_completed", vAutomRtcStatus);
					}

					rcaseMap = this.queryMap((short)1084, "SELECT table_rcase.rcase_id, '0', rcase_name, rcase_dev_completed, rcase_auth_completed, '0' FROM table_rcase, table_rcase_rcase_data, table_rcase_data, table_rcase_data_tag WHERE 1=1 #condition_current_revision_rcase# #filterRCase#".replace("#condition_current_revision_rcase#", SqlEscaper.currentRevisionRcaseCondition(""+GlobalSettings2.getThreadIndex())).replace("#filterRCase#", filter2.toString()));
				}
				else if (filterTests)
				{
					//don't retrieve any RCase
					rcaseMap = new HashMap();
				}
				else
				{
					//retrieve all RCases
					rcaseMap = this.queryMap((short)1084, "SELECT rcase_id, '0', rcase_name, rcase_dev_completed, rcase_auth_completed, '0' FROM table_rcase");
				}
				
				
				//TXT: statements matching the text
				String testcaseIds = null;
				if (txtFilterValue.length() > 0)
				{
					String xml = ServiceRegistry.getSuService().buildStatementXml(txtFilterValue);
					Vector testcaseIdsVector = CXmlDocumentFactory.getNodeObjListFromXPath(CXmlDocumentFactory.createXMLDoc(xml), "//object");
					Vector testcaseIdsVector2 = XStudioUtilities.collectIdIntegers(testcaseIdsVector);
					if (testcaseIdsVector2.size() > 0)
						testcaseIds = CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.inClauseChunkSize, testcaseIdsVector2, "statement_id");
				}
				
				//TEST								
				StringBuffer testFilter = new StringBuffer();

				//TXT
				if (txtFilterValue.length() > 0
						&& txtFilterOp.equalsIgnoreCase("CONTAINS"))
				{
					testFilter.append("AND (");
					//test
					testFilter.append("test_name LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR test_description LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR test_prerequisites LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR table_test_data.additional_info LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					testFilter.append("OR gherkin_template LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValue)+"%' ");
					if (testcaseIds != null)
					{
						testFilter.append("OR tt.test_id IN ( ");
						testFilter.append("  SELECT test_id ");
						testFilter.append("  FROM  table_test_statement ");
						testFilter.append("  WHERE "+testcaseIds+" ");
						testFilter.append(") ");
					}
					testFilter.append(") ");
				}

				if (vAuthoredBy.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "author_id", vAuthoredBy);
				}
				
				if (vStatus2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "status", vStatus2);
				}

				if (vFreezeStatus2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "locked", vFreezeStatus2);
				}
				
				if (vType2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "test_type_id", vType2);
				}

				if (vPriority2.size() > 0)
				{
					SqlFilterBuilder.appendStringInClause(testFilter, "test_priority", vPriority2);
				}

				if (vExecutabilityOp.size() > 0)
				{
					for (int i=0; i<vExecutabilityOp.size(); i++)
						SqlFilterBuilder.appendIntCondition(testFilter, "executability", (String)vExecutabilityOp.get(i), ((Integer)(vExecutabilityValue.get(i))).intValue());
				}

				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)1, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)2, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)3, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)4, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)5, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)6, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)7, "test");
				}
				if (vCustomFieldTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendCustomFieldFilter(testFilter, vCustomFieldTypeIdNameOp, (short)8, "test");
				}
				
				if (vAttributeTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendTestAttributeFilter(testFilter, vAttributeTypeIdNameOp, (short)1, "test");
				}
				if (vAttributeTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendTestAttributeFilter(testFilter, vAttributeTypeIdNameOp, (short)2, "test");
				}
				if (vAttributeTypeIdNameOp.size() > 0)
				{
					SqlFilterBuilder.appendTestAttributeFilter(testFilter, vAttributeTypeIdNameOp, (short)3, "test");
				}
				
				String argTestFilter = testFilter.toString();
				
				//TESTCASE								
				StringBuffer filter2 = new StringBuffer();

				//TXT TC
				if (txtFilterValueTc.length() > 0
						&& txtFilterOpTc.equalsIgnoreCase("CONTAINS"))
				{
					filter2.append("AND (");
					filter2.append("testcase_name LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append("OR testcase_steps LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append("OR testcase_description LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append("OR #table#_data.additional_info LIKE '%"+CTextUtils.escapeStringForDatabase(txtFilterValueTc)+"%' ");
					filter2.append(") ");
				}

				//AUTHSCRIPT
				if (vAuthTcStatus.size() > 0)
				{
					SqlFilterBuilder.appendNumericInClause(filter2, "testcase_auth_completed", vAuthTcStatus);
				}
				
				//AUTOMSCRIPT
				if (vAutomTcStatus.size() > 0)
				{
					SqlFilterBuilder.appendNumericInClause(filter2, "testcase_dev_completed", vAutomTcStatus);
				}
				
				String argTestCaseFilter = filter2.toString();
				
				// without testcase conditions, no need to check the test's content
				boolean noTestcaseCondition = txtFilterValueTc.length() <= 0 && vAuthTcStatus.size() <= 0 && vAutomTcStatus.size() <= 0;
				
				String testsQuery = (noTestcaseCondition
						? "SELECT tt.test_id, test_name,   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ) _tcNumber, test_priority, tt.locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# "
						: "SELECT tt.test_id, test_name, (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id  ) _tcNumber, test_priority, tt.locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# AND (    EXISTS (       SELECT 1       FROM table_case, table_case_case_data, table_case_data, table_case_data_tag       WHERE table_case.test_id = tt.test_id       AND table_case.reusable = 0       #condition_current_revision_case#       #filterCase#    )    OR    EXISTS (       SELECT 1       FROM table_case, table_rcase, table_rcase_rcase_data, table_rcase_data, table_rcase_data_tag       WHERE table_case.test_id = tt.test_id       AND table_case.reusable = 1       AND table_case.rcase_id = table_rcase.rcase_id       #condition_current_revision_rcase#       #filterRCase#    ) ) ")
						.replaceAll("#condition_current_revision_test#", SqlEscaper.currentRevisionTestCondition(""+GlobalSettings2.getThreadIndex(), "tt"))
						.replaceAll("#condition_current_revision_case#", SqlEscaper.currentRevisionCaseCondition(""+GlobalSettings2.getThreadIndex()))
						.replaceAll("#condition_current_revision_rcase#", SqlEscaper.currentRevisionRcaseCondition(""+GlobalSettings2.getThreadIndex()))
						.replaceAll("#filter#", Matcher.quoteReplacement(argTestFilter))
						.replaceAll("#filterCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_case")))
						.replaceAll("#filterRCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_rcase")));
				
				String testIdsQuery = (noTestcaseCondition
						? "SELECT tt.test_id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# "
						: "SELECT tt.test_id FROM table_test tt, table_test_data, table_test_data_tag WHERE 1=1 #condition_current_revision_test# #filter# AND (    EXISTS (       SELECT 1 \t   FROM table_case, table_case_case_data, table_case_data, table_case_data_tag \t   WHERE table_case.test_id = tt.test_id \t   AND table_case.reusable = 0 \t   #condition_current_revision_case# \t   #filterCase#    )    OR    EXISTS ( \t   SELECT 1       FROM table_case, table_rcase, table_rcase_rcase_data, table_rcase_data, table_rcase_data_tag \t   WHERE table_case.test_id = tt.test_id \t   AND table_case.reusable = 1       AND table_case.rcase_id = table_rcase.rcase_id \t   #condition_current_revision_rcase# \t   #filterRCase#    ) ) ")
						.replaceAll("#condition_current_revision_test#", SqlEscaper.currentRevisionTestCondition(""+GlobalSettings2.getThreadIndex(), "tt"))
						.replaceAll("#condition_current_revision_case#", SqlEscaper.currentRevisionCaseCondition(""+GlobalSettings2.getThreadIndex()))
						.replaceAll("#condition_current_revision_rcase#", SqlEscaper.currentRevisionRcaseCondition(""+GlobalSettings2.getThreadIndex()))
						.replaceAll("#filter#", Matcher.quoteReplacement(argTestFilter))
						.replaceAll("#filterCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_case")))
						.replaceAll("#filterRCase#", Matcher.quoteReplacement(argTestCaseFilter.replaceFirst("#table#", "table_rcase")));

				folderTestMap = queryMap((short)1003, "SELECT table_folder.folder_id, table_folder.folder_name, test_id FROM table_test, table_folder WHERE table_test.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", orderClauseTest));

				//only the reusable testcases are filtered: no test is retrieved
				hashMapTests = filterRCases && !filterTests ? new HashMap() : this.queryMap((short)1071, testsQuery);
				
				int nbConnectors = GlobalSettings2.connectorSettings.nbConnectors;
				for (int i=0; i < nbConnectors; i++)
				{
					String connectorIdString = ""+i;
					connectorMaps[i] = this.queryMap((short)1002, "SELECT DISTINCT test_id, defect_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY test_id, defect_id".replaceFirst("#conn_index#", connectorIdString));
				}

				boolean searchByNbTestcases = vNbTestcasesOp.size() > 0;
				boolean searchByLastModified = vLastModifiedOp.size() > 0;
				HashMap lastModifiedHashMapTest = new HashMap();
				if(searchByLastModified)
				{
					String sql = "SELECT test_id, MAX(date_submitted) FROM (#subQuery#) _test, table_change WHERE table_change.type=6 AND _test.test_id=table_change.id GROUP BY test_id".replaceFirst("#subQuery#", Matcher.quoteReplacement(testIdsQuery));
					lastModifiedHashMapTest = ServiceRegistry.getSuService().queryLatestChangeDates(sql);
				}
				if(searchByNbTestcases || searchByLastModified)
				{
					Iterator<Map.Entry<Integer, TestDescriptor>> entries = hashMapTests.entrySet().iterator();
					while (entries.hasNext())
					{
						Map.Entry<Integer, TestDescriptor> entry = entries.next();
						
						boolean removed = false;
						if(searchByNbTestcases)
						{
							int nbTestcases = 0;
							try
							{
								TestDescriptor testDescriptor = (TestDescriptor)hashMapTests.get(entry.getKey());
								nbTestcases = testDescriptor.nbTestcases;
							}
							catch (Exception e)
							{
							}
							
							for(int i=0; i<vNbTestcasesOp.size(); i++)
							{
								if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("EQUALS"))
								{
									if(nbTestcases == ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("DIFFERS"))
								{
									if(nbTestcases == ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("GREATER"))
								{
									if(nbTestcases > ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vNbTestcasesOp.get(i)).equalsIgnoreCase("LOWER"))
								{
									if(nbTestcases < ((Integer)vNbTestcasesValue.get(i)).intValue())
									{
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
							}
						}
						
						if(removed || !searchByLastModified)
						{
							continue;
						}
						
						String hashmapDate = (String)lastModifiedHashMapTest.get(entry.getKey());
						if(hashmapDate != null)
						{
							Calendar hashmapCalendar = CCalendarUtils.stringToCalendar(hashmapDate);

							for(int i=0; i<vLastModifiedOp.size(); i++)
							{
								if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("EQUALS"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) == 0)
									{ //hashmapDate==filter
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("DIFFERS"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) == 0)
									{ //hashmapDate==filter
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("GREATER"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) > 0)
									{ //hashmapDate>filter
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("LOWER"))
								{
									Calendar filterCalendar = CCalendarUtils.stringToCalendar((String)vLastModifiedValue.get(i), false);
									if(hashmapCalendar.compareTo(filterCalendar) < 0)
									{ //hashmapDate<filter
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
								else if(((String)vLastModifiedOp.get(i)).equalsIgnoreCase("BETWEEN"))
								{
									String[] strings = ((String)vLastModifiedValue.get(i)).split(",");
									Calendar filterCalendar1 = CCalendarUtils.stringToCalendar(strings[0], false);
									Calendar filterCalendar2 = CCalendarUtils.stringToCalendar(strings[1], false);
									if(hashmapCalendar.compareTo(filterCalendar1) > 0 && hashmapCalendar.compareTo(filterCalendar2) < 0)
									{ //hashmapDate>filter1 && hashmapDate<filter2
									}
									else
									{
										entries.remove();
										removed = true;
										break;
									}
								}
							}
						}
						else
						{
							//no modification date for this test, we remove it
							entries.remove();
						}
					}
				}	
		
		 System.out.println ("- - - - hashMapTests = "+hashMapTests);
		

		writeProjectTree(session, vFolderAccessRights,
							categoryMap, categoryFolderMap, folderMap, folderTestMap, hashMapTests, null, null,
							rcaseFolderMap, rcaseMap,
							connectorMaps,
							tree, vTeamIds, userId, filter);

		System.out.println ("- - - - TREE = "+tree.toString()); 
		
		return tree.toString();
	}

    
}
