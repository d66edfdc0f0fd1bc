package acme;

import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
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

public class SpecificationTreeBuilder
	implements
		PresetValues,
		ReportExportable,
		ReportQueries,
		ShortSamples,
		IConstants,
		IConstantsResults {

	private int treeDepth;
	private int limit;
	private short defectPriority;

	public String getDefectTree(
			HttpSession session, String sqlFilter, boolean keepOnly_stackConnectorDefect) {
		StringBuffer sbResult = new StringBuffer();
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ",
			"[" + session.getId() + "] calling getDefectTree_API()...");
		String StackedMode_plain_text = "";
		String StackedMode_plain_text2 = "";
		Vector StackedMode_assigned_to = new Vector();
		Vector StackedMode_reported_by = new Vector();
		Vector StackedMode_status = new Vector();
		Vector StackedMode_severity = new Vector();
		Vector StackedMode_priority = new Vector();
		Vector StackedMode_freeze_status = new Vector();
		Vector StackedMode_found_in = new Vector();
		Vector StackedMode_fixed_in = new Vector();
		Vector StackedMode_nb_tests_operator = new Vector();
		Vector StackedMode_nb_tests_value = new Vector();
		Vector StackedMode_last_modified_operator = new Vector();
		Vector StackedMode_last_modified_value = new Vector();
		Vector StackedMode_customFields = new Vector();
		sqlFilter = sqlFilter.trim();
		while (sqlFilter != null && sqlFilter.length() > 0) {
			StringBuffer stringBufferA = new StringBuffer();
			StringBuffer stringBufferB = new StringBuffer();
			StringBuffer stringBufferC = new StringBuffer();
			sqlFilter =
				SqlFilterBuilder.parseExpressionParts(
					sqlFilter, stringBufferA, stringBufferB, stringBufferC);
			String name = stringBufferA.toString();
			String operator = stringBufferB.toString();
			String value = stringBufferC.toString();

			int fieldType;
			int fieldId;
			if (name.equalsIgnoreCase("plain_text")) {
				StackedMode_plain_text = operator;
				StackedMode_plain_text2 = value;
			} else if (name.equalsIgnoreCase("assigned_to")) {
				StackedMode_assigned_to.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("reported_by")) {
				StackedMode_reported_by.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("status")) {
				StackedMode_status.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("severity")) {
				StackedMode_severity.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("priority")) {
				StackedMode_priority.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("freeze_status")) {
				StackedMode_freeze_status.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("found_in")) {
				StackedMode_found_in.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("fixed_in")) {
				StackedMode_fixed_in.addAll(
					CConversionUtils.delimitedStringToIntegerVector(value));
			} else if (name.equalsIgnoreCase("nb_tests")) {
				StackedMode_nb_tests_operator.add(operator);
				StackedMode_nb_tests_value.add(new Integer(Integer.parseInt(value)));
			} else if (name.equalsIgnoreCase("last_modified")) {
				StackedMode_last_modified_operator.add(operator);
				StackedMode_last_modified_value.add(value);
			} else if (name.startsWith("field_")) {
			fieldType = -1;
			fieldId = -1;

				if (name.startsWith("field_string_choice_")) {
				fieldType = 5;
				fieldId = Integer.parseInt(name.substring(20, name.length()));
				} else if (name.startsWith("field_string_")) {
				fieldType = 1;
				fieldId = Integer.parseInt(name.substring(13, name.length()));
				} else if (name.startsWith("field_integer_")) {
				fieldType = 2;
				fieldId = Integer.parseInt(name.substring(14, name.length()));
				} else if (name.startsWith("field_boolean_")) {
				fieldType = 3;
				fieldId = Integer.parseInt(name.substring(14, name.length()));
				} else if (name.startsWith("field_html_")) {
				fieldType = 4;
				fieldId = Integer.parseInt(name.substring(11, name.length()));
			} else if (name.startsWith("field_date_")) {
				fieldType = 6;
				fieldId = Integer.parseInt(name.substring(11, name.length()));
			} else if (name.startsWith("field_user_")) {
				fieldType = 7;
				fieldId = Integer.parseInt(name.substring(11, name.length()));
				} else if (name.startsWith("field_usergroup_")) {
				fieldType = 8;
				fieldId = Integer.parseInt(name.substring(16, name.length()));
				} else {
					System.err.println("invalid fieldName: " + name);
					continue;
				}

				StackedMode_customFields.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(fieldId, (short) fieldType, operator, value));
			} else {
				System.err.println("invalid fieldName: " + name);
			}
		}

		Vector teamIds;
		Vector vFolder_access_rights = AuthSessionUtils.getFolderAccessRights(session);
		CTraceUtils.trace((short) 4, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + vFolder_access_rights);
		teamIds = (Vector)session.getAttribute("filtered_team_ids");
		if (teamIds == null || teamIds.isEmpty())
			teamIds = (Vector)session.getAttribute("team_ids");
		String user_id = (String)session.getAttribute("user_id");
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "teamIds = " + teamIds);
		CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "userId = " + user_id);
		String sqlGetDefectsFull;

		String sqlOrder = "ORDER BY folder_id, defect_name";
		boolean isDefined = false;

		sbResult.append("[");
		for (int i2 = 0; i2 < GlobalSettings2.bugTrackingPropsAlt.nbConnectors; i2++) {
			short connectorId = DescriptionFormatter.getConnectorId(i2);
			String connectorName = DescriptionFormatter.getConnectorName(i2);

			if (! keepOnly_stackConnectorDefect || (GlobalSettings2.defectManagementTypes[i2] == 1) || (GlobalSettings2.defectManagementTypes[i2] == 2)) {
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] | BugTracking connector #" + i2 + ": " + connectorId + "/" + connectorName);
				CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");

				if (isDefined) {
					sbResult.append(",");
				}
				sbResult.append("{\"type\":\"fl\",\"cType\":\"d\",\"cId\":" + connectorId + ",\"cIndex\":" + i2 + ",\"cName\":\"" + CTextUtils
					.escapeJsonValue(XStudioUtilities.escapeHtml(connectorName))
					+ "\",\"id\":" + (i2 - 1000) + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(connectorName))
					+ "\",\"childs\":[");
				isDefined = true;

				if (GlobalSettings2.defectManagementTypes[i2] == 2) {
					 sqlOrder = "ORDER BY folder_id, defect_id";
				}

				if (GlobalSettings2.defectTreeEnabled) {
					switch (GlobalSettings2.defectManagementTypes[i2]) {
						case 1:
							defectPriority = 2;
							CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting defect tree in main thread...");
							Object objectArray = null;
							HashMap defectMap = null;

							// Top-level folders: all of them for team 10 or user 10, else only the accessible ones
							if (teamIds.contains(new Integer(10)) || user_id.equals("10")) {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7"));
							} else {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.inClauseSetting, vFolder_access_rights, "folder_id", false)));
							}
							HashMap database_subfolders = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

							StringBuffer sbSQLFilter = new StringBuffer();
							if (StackedMode_plain_text2.length() > 0 && StackedMode_plain_text.equalsIgnoreCase("CONTAINS")) {
								sbSQLFilter.append("AND (defect_name LIKE '%" + CTextUtils.escapeStringForDatabase(StackedMode_plain_text2) + "%' ");
								sbSQLFilter.append("OR defect_description LIKE '%" + CTextUtils.escapeStringForDatabase(StackedMode_plain_text2) + "%')\n");
							}
							if (StackedMode_assigned_to.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "table_def_int_assigned_to.assigned_to", StackedMode_assigned_to);
							}
							if (StackedMode_reported_by.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "reporter", StackedMode_reported_by);
							}
							if (StackedMode_status.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "status", StackedMode_status);
							}
							if (StackedMode_severity.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "severity", StackedMode_severity);
							}
							if (StackedMode_priority.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "priority", StackedMode_priority);
							}
							if (StackedMode_freeze_status.size() > 0) {
								SqlFilterBuilder.appendStringInClause(sbSQLFilter, "locked", StackedMode_freeze_status);
							}
							if (StackedMode_found_in.size() > 0) {
								SqlFilterBuilder.appendDefectSutFilter(sbSQLFilter, (short) 1, StackedMode_found_in);
							}
							if (StackedMode_fixed_in.size() > 0) {
								SqlFilterBuilder.appendDefectSutFilter(sbSQLFilter, (short) 2, StackedMode_fixed_in);
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 1, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 2, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 3, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 4, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 5, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 6, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 7, "def_int");
							}
							if (StackedMode_customFields.size() > 0) {
								SqlFilterBuilder.appendCustomFieldFilter(sbSQLFilter, StackedMode_customFields, (short) 8, "def_int");
							}
							String sbSQLFilterValue = sbSQLFilter.toString();

							sqlGetDefectsFull = "SELECT table_def_int.defect_id, defect_name, status, severity, priority, locked, reporter, assigned_to FROM table_def_int_data, table_def_int_data_tag,      table_def_int LEFT JOIN table_def_int_assigned_to      ON table_def_int.defect_id=table_def_int_assigned_to.defect_id WHERE 1=1 #condition_current_revision_defint# #filter# ORDER BY table_def_int.defect_id";
															String DBVERSION = "" + session.getAttribute("timetag_id");
							sqlGetDefectsFull = sqlGetDefectsFull.replaceAll("#condition_current_revision_defint#", SqlEscaper.getCurrentRevisionCondition(DBVERSION));
							sqlGetDefectsFull = sqlGetDefectsFull.replaceFirst("#filter#", Matcher.quoteReplacement(sbSQLFilterValue));

							String sqlGetDefectsIds = "SELECT table_def_int.defect_id FROM table_def_int_data, table_def_int_data_tag,      table_def_int LEFT JOIN table_def_int_assigned_to      ON table_def_int.defect_id=table_def_int_assigned_to.defect_id WHERE 1=1 #condition_current_revision_defint# #filter# ORDER BY table_def_int.defect_id";
														sqlGetDefectsIds = sqlGetDefectsIds.replaceAll("#condition_current_revision_defint#",SqlEscaper.getCurrentRevisionCondition(DBVERSION));
							sqlGetDefectsIds = sqlGetDefectsIds.replaceFirst("#filter#", Matcher.quoteReplacement(sbSQLFilterValue));

							String SQL_GET_DEFECTS_of_FOLDERS_of_ALL_DEFINED_STACKED_CONNECTORS = "SELECT table_folder.folder_id, table_folder.folder_name, defect_id FROM table_def_int, table_folder WHERE table_def_int.folder_id=table_folder.folder_id #sort_clause#".replaceFirst("#sort_clause#", sqlOrder);

							HashMap defect_database_folders = queryMap((short) 1003, SQL_GET_DEFECTS_of_FOLDERS_of_ALL_DEFINED_STACKED_CONNECTORS);
							HashMap defect_database = queryMap((short) 1010, sqlGetDefectsFull);
							HashMap defect_linked_tests = queryMap((short) 1002, "SELECT DISTINCT defect_id, test_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY defect_id, test_id".replaceFirst("#conn_index#", "" + i2));

							// Filtering defects...
							boolean hasFilterNbTests = StackedMode_nb_tests_operator.size() > 0;
							boolean hasFilterLastModified = StackedMode_last_modified_operator.size() > 0;
							HashMap lastModifiedDatabase = new HashMap();
							if (hasFilterLastModified) {
								String sqlGetDefectsLastModified = "SELECT defect_id, MAX(date_submitted) FROM (#subQuery#) _defect, table_change WHERE table_change.type=10 AND _defect.defect_id=table_change.id GROUP BY defect_id".replaceFirst("#subQuery#", Matcher.quoteReplacement(sqlGetDefectsIds));
								lastModifiedDatabase = ServiceRegistry.getSuService().executeQueryAsMap(sqlGetDefectsLastModified);
							}
							if (hasFilterNbTests || hasFilterLastModified) {
								for (Iterator iterator = defect_database.entrySet().iterator(); iterator.hasNext();) {
									Map.Entry stackedModeFilterEntry = (Map.Entry) iterator.next();

									boolean mustBeRemoved = false;
									if (hasFilterNbTests) {
										int nbTests = 0;
										try {
											nbTests = ((CIdArrayDescriptor) defect_linked_tests.get(stackedModeFilterEntry.getKey())).idArray.size();
										} catch (Exception e) {
										}
										for (int i3 = 0; i3 < StackedMode_nb_tests_operator.size(); i3++) {
											if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("EQUALS") && nbTests != ((Integer) StackedMode_nb_tests_value.get(i3)).intValue()) {
												mustBeRemoved = true;
												break;
											} else
												if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("DIFFERS") && nbTests == ((Integer) StackedMode_nb_tests_value.get(i3)).intValue()) {
													mustBeRemoved = true;
													break;
												} else
													if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("GREATER") == true && nbTests <= ((Integer) StackedMode_nb_tests_value
														.get(i3)).intValue()) {
														mustBeRemoved = true;
														break;
													} else
														if (((String) StackedMode_nb_tests_operator.get(i3)).equalsIgnoreCase("LOWER") == true && nbTests >= ((Integer) StackedMode_nb_tests_value
															.get(i3)).intValue()) {
															mustBeRemoved = true;
															break;
														}
										} // end of for(int i3=0; i3<StackedMode_nb_tests_operator.size(); i3++) {
									}
									if (!mustBeRemoved) {
										if (hasFilterLastModified) {
											String sLastModifiedDatabase = (String) lastModifiedDatabase.get(stackedModeFilterEntry.getKey());
											if (sLastModifiedDatabase != null) {
												Calendar calendarLastModifiedDatabase = CCalendarUtils.stringToCalendar(sLastModifiedDatabase);
												for (int i3 = 0; i3 < StackedMode_last_modified_operator.size(); i3++) {
													if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("EQUALS") == true) {
														if (calendarLastModifiedDatabase
															.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) != 0) {
															mustBeRemoved = true;
															break;
														}
													} else
														if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("DIFFERS") == true) {
															if (calendarLastModifiedDatabase
																.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) == 0) {
																mustBeRemoved = true;
																break;
															}
														} else
															if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("GREATER") == true) {
																if (calendarLastModifiedDatabase
																	.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) <= 0) {
																	mustBeRemoved = true;
																	break;
																}
															} else
																if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("LOWER") == true) {
																	if (calendarLastModifiedDatabase
																		.compareTo(CCalendarUtils.stringToCalendar((String) StackedMode_last_modified_value.get(i3), false)) >= 0) {
																		mustBeRemoved = true;
																		break;
																	}
																} else
																	if (((String) StackedMode_last_modified_operator.get(i3)).equalsIgnoreCase("BETWEEN") == true) {
																		String betweenValue = (String) StackedMode_last_modified_value.get(i3);	// initial format: <date1>,<date2>
																		String[] betweenValues = betweenValue.split(",");
																		Calendar calendarLastModifiedValue1 = CCalendarUtils.stringToCalendar(betweenValues[0], false);
																		Calendar calendarLastModifiedValue2 = CCalendarUtils.stringToCalendar(betweenValues[1], false);
																		if (calendarLastModifiedDatabase.compareTo(calendarLastModifiedValue1) <= 0
																			|| calendarLastModifiedDatabase.compareTo(calendarLastModifiedValue2) >= 0) {
																			mustBeRemoved = true;
																			break;
																		}
																	}
												} // end of for(int i3=0; i3<StackedMode_last_modified_operator.size(); i3++) {
											} else {
												mustBeRemoved = true;
											}
										}
									}
									if (mustBeRemoved) {
										iterator.remove();
									}
								} // end of for (Iterator iterator=defect_database.entrySet().iterator(); iterator.hasNext(); ) {
							}

							appendRootFolders(session, i2, connectorId, connectorName, vFolder_access_rights, defectMap, database_subfolders, defect_database_folders, defect_database, defect_linked_tests, sbResult, teamIds, user_id);
							break;
						case 2:
							defectPriority = 1;
							CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting generic defect tree in main thread...");
							objectArray = null;
							defectMap = null;

							// Top-level folders: all of them for team 10 or user 10, else only the accessible ones
							if (teamIds.contains(new Integer(10)) || user_id.equals("10")) {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7"));
							} else {
								defectMap = queryMap((short) 1001, "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name".replaceFirst("#root_folder_id#", "7").replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.inClauseSetting, vFolder_access_rights, "folder_id", false)));
							}
							database_subfolders = queryMap((short) 1003, "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

							defect_database_folders = queryMap((short) 1003, "SELECT table_folder.folder_id, table_folder.folder_name, defect_id FROM table_def_generic, table_folder WHERE table_def_generic.folder_id=table_folder.folder_id ORDER BY folder_id, defect_id");
							defect_database = queryMap((short) 1000, "SELECT defect_id, external_id FROM table_def_generic ORDER BY external_id DESC");
							defect_linked_tests = queryMap((short) 1002, "SELECT DISTINCT defect_id, test_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY defect_id, test_id".replaceFirst("#conn_index#", "" + i2));

							appendGenericRootFolders(session, i2, connectorId, connectorName, vFolder_access_rights, defectMap, database_subfolders, defect_database_folders, defect_database, defect_linked_tests, sbResult, teamIds, user_id);
							break;
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
							CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "getting external defect tree in main thread...");
							HashMap defectLinkedTests = queryMap((short) 1002, "SELECT DISTINCT defect_id, test_id FROM table_test_exec, table_test_exec_def WHERE table_test_exec.test_exec_id=table_test_exec_def.test_exec_id AND conn_index=#conn_index# ORDER BY defect_id, test_id".replaceFirst("#conn_index#", "" + i2));

							AbstractIssueReport mAbstractBugTrackingThreadReport = (AbstractIssueReport) session.getAttribute("thirdparty.bugtracking.engine." + i2);
							if (mAbstractBugTrackingThreadReport == null) {
								CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "NO BUGTRACKING ENGINE IN THE SESSION (GLOBAL ENGINE)");
								appendDefectTree(session, i2, connectorId, connectorName, sbResult, defectLinkedTests);
							} else {
								CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "BUGTRACKING ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
								mAbstractBugTrackingThreadReport.writeReport(session, i2, connectorId, connectorName, sbResult, defectLinkedTests);
							}
							break;
					}
				}

				sbResult.append("]}");
			}
		} // for(int i2=0; i2<GlobalSettings2.bugTrackingPropsAlt.nbConnectors; i2++) {

		sbResult.append("]");
		return sbResult.toString();
	}

	public void appendDefectTree(
			HttpSession session, int connId, short connType, 
			String connName, StringBuffer sbResult, HashMap defect_linked_tests) {
		AbstractIssueReport objectGetter = 
			ServiceRegistry.getBugTrackingEngine(connId);
		objectGetter.writeReport(
			session, connId, connType, connName, sbResult, 
			defect_linked_tests);
	}
}
