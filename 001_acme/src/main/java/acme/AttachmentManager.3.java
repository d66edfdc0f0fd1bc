package acme;

import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.Calendar;
import java.util.Vector;

public class AttachmentManager implements ReportExportable {
	
	public int insertLinks(String index_field_name1, String index_field_value1, String index_field_name2, String index_field_value2, 
			String link_table_name, String target_table_name, 
			String reference_field_name, String reference_field_value, 
			String target_field_name, Vector target_fields_value)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting add "+target_field_name+"="+target_fields_value+" to "+reference_field_name+"="+reference_field_value+"...");
		int result_sql = -1;
		if (target_fields_value.size() > 0)
		{
			if (target_table_name != null)
			{
				Vector sql_instructions = new Vector();
				// only the links that do not exist yet are inserted
				String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
				"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
				"FROM (" +
				"       SELECT #target_field_name# AS lid" +
				"      FROM #target_table_name#" +
				"       WHERE #target_fields_value#" +
				"      ) tmp_left" +
				"      LEFT JOIN" +
				"      (" +
				"       SELECT #target_field_name# AS rid" +
				"      FROM #link_table_name#" +
				"       WHERE #reference_field_name# = #reference_field_value#" +
				"       AND #index_field_name1# = #index_field_value1#" +
				"       AND #index_field_name2# = #index_field_value2#" +
				"      ) tmp_right" +
				"      ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
				sql_instruction = CSqlUtils.computeStatement(sql_instruction, new String[][]{
						{"#link_table_name#", link_table_name},
						{"#target_table_name#", target_table_name},
						{"#reference_field_name#", reference_field_name},
						{"#reference_field_value#", reference_field_value},
						{"#target_field_name#", target_field_name},
						{"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, target_fields_value, target_field_name, false)},
						{"#index_field_name1#", index_field_name1},
						{"#index_field_value1#", index_field_value1},
						{"#index_field_name2#", index_field_name2},
						{"#index_field_value2#", index_field_value2}
				});
				sql_instructions.add(sql_instruction);
				result_sql = executeSqlBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = "+result_sql);
				}
				if (result_sql < 0)
					return result_sql;
				sql_instruction = "INSERT INTO #link_table_name#_tag (link_id, tag_id) " +
				"SELECT link_id, 10 " +
				"FROM #link_table_name# " +
				"WHERE #reference_field_name# = #reference_field_value# " +
				"AND #target_fields_value#";
				sql_instruction = CSqlUtils.computeStatement(sql_instruction, new String[][]{
						{"#link_table_name#", link_table_name},
						{"#reference_field_name#", reference_field_name},
						{"#reference_field_value#", reference_field_value},
						{"#target_field_name#", target_field_name},
						{"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, target_fields_value, target_field_name, false)}
				});
				sql_instructions = new Vector();
				sql_instructions.add(sql_instruction);
				result_sql = executeSqlBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = "+result_sql);
				}
			}
			else
			{
				Vector sql_instructions = new Vector();
				// the target ids are listed as one SELECT each, merged in the dialect of the database
				if ((AppContext.databaseType != 1) && (AppContext.databaseType != 4))
				{
					if (AppContext.databaseType == 2)
					{
						String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
						"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
						"FROM ( #LOOP_START# " +
						"SELECT #target_fields_value# AS lid " +
						"FROM DUAL #LOOP_STOP#" +
						"     ) tmp_left " +
						"     LEFT JOIN " +
						"     ( " +
						"      SELECT #target_field_name# AS rid " +
						"     FROM #link_table_name# " +
						"      WHERE #reference_field_name# = #reference_field_value# " +
						"      AND #index_field_name1# = #index_field_value1# " +
						"      AND #index_field_name2# = #index_field_value2# " +
						"     ) tmp_right " +
						"     ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
						sql_instruction = sql_instruction.replaceAll("#link_table_name#", link_table_name);
						sql_instruction = sql_instruction.replaceAll("#reference_field_name#", reference_field_name);
						sql_instruction = sql_instruction.replaceAll("#target_field_name#", target_field_name);
						sql_instruction = sql_instruction.replaceAll("#reference_field_value#", reference_field_value);
						sql_instruction = sql_instruction.replaceAll("#index_field_name1#", index_field_name1);
						sql_instruction = sql_instruction.replaceAll("#index_field_value1#", index_field_value1);
						sql_instruction = sql_instruction.replaceAll("#index_field_name2#", index_field_name2);
						sql_instruction = sql_instruction.replaceAll("#index_field_value2#", index_field_value2);
						sql_instructions = CSqlUtils.computeMultipleStatement(sql_instruction, "#target_fields_value#", target_fields_value, "UNION ALL");
					}
					else
						if (AppContext.databaseType == 3)
						{
							String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
							"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
							"FROM ( #LOOP_START# " +
							"SELECT #target_fields_value# AS lid #LOOP_STOP#" +
							"     ) tmp_left " +
							"     LEFT JOIN " +
							"     ( " +
							"      SELECT #target_field_name# AS rid " +
							"     FROM #link_table_name# " +
							"      WHERE #reference_field_name# = #reference_field_value# " +
							"      AND #index_field_name1# = #index_field_value1# " +
							"      AND #index_field_name2# = #index_field_value2# " +
							"     ) tmp_right " +
							"     ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
							sql_instruction = sql_instruction.replaceAll("#link_table_name#", link_table_name);
							sql_instruction = sql_instruction.replaceAll("#reference_field_name#", reference_field_name);
							sql_instruction = sql_instruction.replaceAll("#target_field_name#", target_field_name);
							sql_instruction = sql_instruction.replaceAll("#reference_field_value#", reference_field_value);
							sql_instruction = sql_instruction.replaceAll("#index_field_name1#", index_field_name1);
							sql_instruction = sql_instruction.replaceAll("#index_field_value1#", index_field_value1);
							sql_instruction = sql_instruction.replaceAll("#index_field_name2#", index_field_name2);
							sql_instruction = sql_instruction.replaceAll("#index_field_value2#", index_field_value2);
							sql_instructions = CSqlUtils.computeMultipleStatement(sql_instruction, "#target_fields_value#", target_fields_value, "UNION ALL");
						}
				}
				else
				{
					String sql_instruction = "INSERT INTO #link_table_name# (#reference_field_name#, #target_field_name#, #index_field_name1#, #index_field_name2#) " +
					"SELECT #reference_field_value#, lid, #index_field_value1#, #index_field_value2# " +
					"FROM ( #LOOP_START# " +
					"SELECT #target_fields_value# AS lid #LOOP_STOP#" +
					"     ) tmp_left " +
					"     LEFT JOIN " +
					"     ( " +
					"      SELECT #target_field_name# AS rid " +
					"     FROM #link_table_name# " +
					"      WHERE #reference_field_name# = #reference_field_value# " +
					"      AND #index_field_name1# = #index_field_value1# " +
					"      AND #index_field_name2# = #index_field_value2# " +
					"     ) tmp_right " +
					"     ON tmp_left.lid = tmp_right.rid WHERE tmp_right.rid IS NULL";
					sql_instruction = sql_instruction.replaceAll("#link_table_name#", link_table_name);
					sql_instruction = sql_instruction.replaceAll("#reference_field_name#", reference_field_name);
					sql_instruction = sql_instruction.replaceAll("#target_field_name#", target_field_name);
					sql_instruction = sql_instruction.replaceAll("#reference_field_value#", reference_field_value);
					sql_instruction = sql_instruction.replaceAll("#index_field_name1#", index_field_name1);
					sql_instruction = sql_instruction.replaceAll("#index_field_value1#", index_field_value1);
					sql_instruction = sql_instruction.replaceAll("#index_field_name2#", index_field_name2);
					sql_instruction = sql_instruction.replaceAll("#index_field_value2#", index_field_value2);
					sql_instructions = CSqlUtils.computeMultipleStatement(sql_instruction, "#target_fields_value#", target_fields_value, "UNION");
				}
				result_sql = executeSqlBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "insert result = "+result_sql);
				}
				if (result_sql < 0)
					return result_sql;
				String sql_instruction = "INSERT INTO #link_table_name#_tag (link_id, tag_id) " +
				"SELECT link_id, 10 " +
				"FROM #link_table_name# " +
				"WHERE #reference_field_name# = #reference_field_value# " +
				"AND #target_fields_value#";
				sql_instruction = CSqlUtils.computeStatement(sql_instruction, new String[][]{
						{"#link_table_name#", link_table_name},
						{"#reference_field_name#", reference_field_name},
						{"#reference_field_value#", reference_field_value},
						{"#target_field_name#", target_field_name},
						{"#target_fields_value#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, target_fields_value, target_field_name, false)}
				});
				sql_instructions = new Vector();
				sql_instructions.add(sql_instruction);
				result_sql = executeSqlBatch((short) 2, sql_instructions);
				if (result_sql != target_fields_value.size())
				{
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[thread utils  ]  ", "tag result = "+result_sql);
				}
			}
		}
		return target_fields_value.size();
	}

	public int linkTestsToSpecification(Vector test_id, String specification_id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting tests "+test_id+" to specification "+specification_id+"...");
		ServiceLocator.getDeleteManager().deleteRecords("table_spec_test", "specification_id", specification_id);
		return insertSpecificationTestLinks(test_id, specification_id);
	}

	public int linkSpecificationsToTest(Vector specification_id, String test_id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting specifications "+specification_id+" to test "+test_id+"...");
		ServiceLocator.getDeleteManager().deleteRecords("table_spec_test", "test_id", test_id);
		return insertTestSpecificationLinks(specification_id, test_id);
	}

	public int linkSpecificationRelationships(Vector specification_id, String specification_id2)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "affecting relationships "+specification_id+" to specification "+specification_id2+"...");
		ServiceLocator.getDeleteManager().deleteRecords("table_spec_spec", "specification_id", specification_id2);
		ServiceLocator.getDeleteManager().deleteRecords("table_spec_spec", "specification_id2", specification_id2);
		return insertSpecificationRelationships(specification_id, specification_id2);
	}

	public int linkRequirementsToSut(int conn_index, Vector requirement_id, String sut_id)
	{
		return (AppContext.connectorTypes[conn_index] == 1)?
		addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", "table_req_int", "sut_id", sut_id, "requirement_id", requirement_id):
			(AppContext.connectorTypes[conn_index] == 2)?addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", "table_req_generic", "sut_id", sut_id, "requirement_id", requirement_id):
				addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", null, "sut_id", sut_id, "requirement_id", requirement_id);
	}

	public int linkSpecificationsToRequirement(int conn_index, Vector specification_id, String requirement_id)
	{
		return addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", "table_spec", "requirement_id", requirement_id, "specification_id", specification_id);
	}

	public int insertSpecificationTestLinks(Vector test_id, String specification_id)
	{
		return addLinks("table_spec_test", "table_test", "specification_id", specification_id, "test_id", test_id);
	}

	public int linkTestsToRequirement(int conn_index, Vector test_id, String requirement_id)
	{
		return addIndexedLinks("conn_index", ""+conn_index, "table_req_test", "table_test", "requirement_id", requirement_id, "test_id", test_id);
	}

	public int insertTestSpecificationLinks(Vector specification_id, String test_id)
	{
		return addLinks("table_spec_test", "table_spec", "test_id", test_id, "specification_id", specification_id);
	}

	public int linkRequirementsToSpecification(int conn_index, Vector requirement_id, String specification_id)
	{
		return (AppContext.connectorTypes[conn_index] == 1)?
		addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", "table_req_int", "specification_id", specification_id, "requirement_id", requirement_id):
			(AppContext.connectorTypes[conn_index] == 2)?addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", "table_req_generic", "specification_id", specification_id, "requirement_id", requirement_id):
				addIndexedLinks("conn_index", ""+conn_index, "table_req_spec", null, "specification_id", specification_id, "requirement_id", requirement_id);
	}

	public int linkRequirementsToTest(int conn_index, Vector requirement_id, String test_id)
	{
		return (AppContext.connectorTypes[conn_index] == 1)?
		addIndexedLinks("conn_index", ""+conn_index, "table_req_test", "table_req_int", "test_id", test_id, "requirement_id", requirement_id):
			(AppContext.connectorTypes[conn_index] == 2)?addIndexedLinks("conn_index", ""+conn_index, "table_req_test", "table_req_generic", "test_id", test_id, "requirement_id", requirement_id):
				addIndexedLinks("conn_index", ""+conn_index, "table_req_test", null, "test_id", test_id, "requirement_id", requirement_id);
	}

	public int linkSutsToRequirement(int conn_index, Vector sut_id, String requirement_id)
	{
		return addIndexedLinks("conn_index", ""+conn_index, "table_sut_req", "table_sut", "requirement_id", requirement_id, "sut_id", sut_id);
	}

	public int linkRequirementRelationships(int conn_index, int conn_index2, Vector requirement_id2, String requirement_id)
	{
		return insertLinks("conn_index", ""+conn_index, "conn_index2", ""+conn_index2, "table_req_req", null, "requirement_id", requirement_id, "requirement_id2", requirement_id2);
	}

	public int insertSpecificationRelationships(Vector specification_id, String specification_id2)
	{
		return addLinks("table_spec_spec", null, "specification_id", specification_id2, "specification_id2", specification_id);
	}

	public int insertScanningJob(String scanning_job_category_id, String scanning_job_conf_id, String scanning_job_send_to_id)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting scanning job on category "+scanning_job_category_id+"...");
		String statement = "INSERT INTO table_scanning_job (category_id, conf_id, agent_id, scanning_job_status) " +
		"VALUES (" +
		"#category_id#" +
		", #conf_id#" +
		", #agent_id#" +
		", 5" + 
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#category_id#", scanning_job_category_id},
					{"#conf_id#", scanning_job_conf_id},
					{"#agent_id#", scanning_job_send_to_id}
		});
		return executeSqlQuery((short) 1, statement, "scanning_job_id");
	}

	public int insertCompany(String company_name)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting company "+company_name+"...");
		String statement = "INSERT INTO table_company (company_name) " +
		"VALUES (" +
		"#company_name#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#company_name#", "'"+SqlEscaper.escape(company_name)+"'"}
		});
		return executeSqlQuery((short) 1, statement, "company_id");
	}
	public int insertCategory(String category_name, String category_description, String category_launcher)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting category "+category_name+"...");
		String statement = "INSERT INTO table_category (category_name, category_envDesc, category_jarName) " +
		"VALUES (" +
		"#category_name#" +
		", #category_description#" +
		", #category_launcher#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#category_name#", "'"+SqlEscaper.escape(category_name)+"'"},
					{"#category_description#", "'"+SqlEscaper.escape(category_description)+"'"},
					{"#category_launcher#", "'"+SqlEscaper.escape(category_launcher)+"'"}
		});
		return executeSqlQuery((short) 1, statement, "category_id");
	}
	public int insertRequirementType(String requirement_type_name, boolean requirement_type_enabled)
	{
		int requirementTypeId = ServiceLocator.getSelectManager().getMaxRequirementTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting requirement type "+requirement_type_name+"...");
		String statement = "INSERT INTO table_req_type (req_type_id, localized_name, enabled) " +
		"VALUES (" +
		"#req_type_id#" +
		", #localized_name#" +
		", #enabled#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#req_type_id#", ""+requirementTypeId},
					{"#localized_name#", "'"+SqlEscaper.escape(requirement_type_name)+"'"},
					{"#enabled#", requirement_type_enabled?"1":"0"}
		});
		executeSqlQuery((short) 1, statement, null);
		return requirementTypeId;
	}

	public int insertTestType(String test_type_name, String test_type_alias, String test_type_color, String test_type_index, boolean test_type_enabled)
	{
		int testTypeId = ServiceLocator.getSelectManager().getMaxTestTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting test type "+test_type_name+"...");
		String statement = "INSERT INTO table_test_type (test_type_id, localized_name, localized_alias, color, test_type_index, enabled) " +
		"VALUES (" +
		"#test_type_id#" +
		", #localized_name#" +
		", #localized_alias#" +
		", #color#" +
		", #test_type_index#" +
		", #enabled#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#test_type_id#", ""+testTypeId},
					{"#localized_name#", "'"+SqlEscaper.escape(test_type_name)+"'"},
					{"#localized_alias#", "'"+SqlEscaper.escape(test_type_alias)+"'"},
					{"#color#", "'"+SqlEscaper.escape(test_type_color)+"'"},
					{"#test_type_index#", test_type_index},
					{"#enabled#", test_type_enabled?"1":"0"}
		});
		executeSqlQuery((short) 1, statement, null);
		return testTypeId;
	}

	public int insertAssetType(String asset_type_name, String asset_type_icon)
	{
		int assetTypeId = ServiceLocator.getSelectManager().getMaxAssetTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting asset type "+asset_type_name+"...");
		String statement = "INSERT INTO table_asset_type (type_id, type_name, type_icon) " +
		"VALUES (" +
		"#type_id#" +
		", #type_name#" +
		", #type_icon#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#type_id#", ""+assetTypeId},
					{"#type_name#", "'"+SqlEscaper.escape(asset_type_name)+"'"},
					{"#type_icon#", "'"+SqlEscaper.escape(asset_type_icon)+"'"}
		});
		executeSqlQuery((short) 1, statement, null);
		return assetTypeId;
	}

	public int insertAbsenceType(String asset_absence_name)
	{
		int absenceTypeId = ServiceLocator.getSelectManager().getMaxAbsenceTypeId() + 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting absence type "+asset_absence_name+"...");
		String statement = "INSERT INTO table_absence_type (absence_type_id, absence_type_name) " +
		"VALUES (" +
		"#absence_type_id#" +
		", #absence_type_name#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#absence_type_id#", ""+absenceTypeId},
					{"#absence_type_name#", "'"+SqlEscaper.escape(asset_absence_name)+"'"}
		});
		executeSqlQuery((short) 1, statement, null);
		return absenceTypeId;
	}

	public int insertUser(String folder_id, String user_name, String user_password, String user_local, String user_email, 
			String title_id, String user_enabled, String country_id, String ldap, String ldap_dn)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user "+user_name+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_user (user_name, folder_id, user_password, user_local, user_email, title_id, user_enabled, country_id, ldap, ldap_dn, preferences) " +
		"VALUES (" +
		"#user_name#" +
		", #folder_id#" +
		", #user_password#" +
		", #user_local#" +
		", #user_email#" +
		", #title_id#" +
		", #user_enabled#" +
		", #country_id#" +
		", #ldap#" +
		", #ldap_dn#" +
		", ''" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#user_name#", "'"+SqlEscaper.escape(user_name)+"'"},
					{"#user_password#", "'"+SqlEscaper.escape(user_password)+"'"},
					{"#folder_id#", folder_id},
					{"#user_local#", "'"+SqlEscaper.escape(user_local)+"'"},
					{"#user_email#", "'"+SqlEscaper.escape(user_email)+"'"},
					{"#title_id#", "'"+SqlEscaper.escape(title_id)+"'"},
					{"#user_enabled#", user_enabled},
					{"#country_id#", "'"+SqlEscaper.escape(country_id)+"'"},
					{"#ldap#", ldap},
					{"#ldap_dn#", "'"+SqlEscaper.escape(ldap_dn)+"'"}
		});
		return executeSqlQuery((short) 1, statement, "user_id");
	}

	public int insertBearerToken(String user_id, String bearer_token, String expiration_date)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting a bearer token for user "+user_id+"...");
		String statement = "INSERT INTO table_bearer_token (user_id, token, expiration_date) " +
		"VALUES (" +
		"#user_id#" +
		", #token#" +
		", #expiration_date#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#user_id#", user_id},
					{"#token#", "'"+SqlEscaper.escape(bearer_token)+"'"},
					{"#expiration_date#", CSqlUtils.dateTime(expiration_date, AppContext.databaseType)}
		});
		return executeSqlQuery((short) 1, statement, "bearer_token_id");
	}

	public int insertUserProfile(String userprofile_name, String rights)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user profile "+userprofile_name+"...");
		String statement = "INSERT INTO table_userprofile (userprofile_name, rights) " +
		"VALUES (" +
		"#userprofile_name#" +
		", #rights#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#userprofile_name#", "'"+SqlEscaper.escape(userprofile_name)+"'"},
					{"#rights#", "'"+SqlEscaper.escape(rights)+"'"}
		});
		return executeSqlQuery((short) 1, statement, "userprofile_id");
	}

	public int insertUserGroup(String folder_id, String usergroup_name)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting user group "+usergroup_name+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_usergroup (usergroup_name, folder_id)" +
		"VALUES (" +
		"#usergroup_name#" +
		", #folder_id#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#usergroup_name#", "'"+SqlEscaper.escape(usergroup_name)+"'"},
					{"#folder_id#", folder_id}
		});
		return executeSqlQuery((short) 1, statement, "usergroup_id");
	}

	public int insertSut(String folder_id, String sut_name)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting sut "+sut_name+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_sut (sut_name, folder_id) " +
		"VALUES (" +
		"#sut_name#" +
		", #folder_id#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#sut_name#", "'"+SqlEscaper.escape(sut_name)+"'"},
					{"#folder_id#", folder_id}
		});
		return executeSqlQuery((short) 1, statement, "sut_id");
	}

	public int insertSutContent(String sut_id, String sut_version, String sut_start_date, String sut_stop_date, 
			String sut_description, String introduction, String conclusion, 
			String revision, String coverage)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting sut content for sut "+sut_id+"...");
		System.out.println("- - - - sutStartDate = "+CSqlUtils.dateTime(sut_start_date, AppContext.databaseType));
		System.out.println("- - - - sutStopDate = "+CSqlUtils.dateTime(sut_stop_date, AppContext.databaseType));
		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		String statement = "INSERT INTO table_sut_data (sut_id, sut_version, start_date, stop_date, " +
		"sut_description, date_submitted, revision, coverage, introduction, conclusion) " +
		"VALUES (" +
		"#sut_id#" +
		", #sut_version#" +
		", #sut_start_date#" +
		", #sut_stop_date#" +
		", #sut_description#" +
		", #date_submitted#" +
		", #revision#" +
		", #coverage#" +
		", #introduction#" +
		", #conclusion#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#sut_id#", sut_id},
					{"#sut_version#", "'"+SqlEscaper.escape(sut_version)+"'"},
					{"#sut_start_date#", CSqlUtils.dateTime(sut_start_date, AppContext.databaseType)},
					{"#sut_stop_date#", CSqlUtils.dateTime(sut_stop_date, AppContext.databaseType)},
					{"#sut_description#", "'"+SqlEscaper.escape(sut_description)+"'"},
					{"#introduction#", "'"+SqlEscaper.escape(introduction)+"'"},
					{"#conclusion#", "'"+SqlEscaper.escape(conclusion)+"'"},
					{"#date_submitted#", CSqlUtils.dateTime(CCalendarUtils.calendarToString(calendar), AppContext.databaseType)},
					{"#revision#", revision},
					{"#coverage#", coverage}
		});
		return executeSqlQuery((short) 1, statement, "data_id");
	}

	public int insertAgent(String folder_id, String agent_name, String agent_os, String agent_description)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting agent "+agent_name+" "+agent_os+" in folder "+folder_id+"...");
		String statement = "INSERT INTO table_agent (agent_name, agent_os, agent_description, folder_id) " +
		"VALUES (" +
		"#agent_name#" +
		", #agent_os#" +
		", #agent_description#" +
		", #folder_id#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#agent_name#", "'"+SqlEscaper.escape(agent_name)+"'"},
					{"#agent_os#", "'"+SqlEscaper.escape(agent_os)+"'"},
					{"#agent_description#", "'"+SqlEscaper.escape(agent_description)+"'"},
					{"#folder_id#", folder_id}
		});
		return executeSqlQuery((short) 1, statement, "agent_id");
	}

	public int insertDefinition(String definition_name, String definition_description)
	{
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "inserting definition "+definition_name+"...");
		String statement = "INSERT INTO table_definition (definition_name, definition_description) " +
		"VALUES (" +
		"#definition_name#" +
		", #definition_description#" +
		")";
		statement = CSqlUtils.computeStatement(statement, 
				new String [][] {
					{"#definition_name#", "'"+SqlEscaper.escape(definition_name)+"'"},
					{"#definition_description#", "'"+SqlEscaper.escape(definition_description)+"'"}
		});
		return executeSqlQuery((short) 1, statement, "definition_id");
	}

}
