package acme;

import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.CLocalization;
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

import javax.servlet.http.HttpSession;

public class SpecificationTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {
    private int treeDepth;
    private int limit;
    private short defectSeverity;

    /**
     * Builds the requirement tree JSON of every requirement connector, applying the given filter expression.
     */
    public String buildRequirementTree(HttpSession session, String filter, boolean enabledOnly) {
        StringBuffer buffer = new StringBuffer();

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getReqTree_API()...");

        String searchOperator = "";
        String searchText = "";

        Vector statuses = new Vector();
        Vector priorities = new Vector();
        Vector frozenStatuses = new Vector();
        Vector coverageNames = new Vector();
        Vector coverageValues = new Vector();
        Vector types = new Vector();
        Vector risks = new Vector();
        Vector qualities = new Vector();
        Vector linkCountOperators = new Vector();
        Vector linkCounts = new Vector();
        Vector dateOperators = new Vector();
        Vector dateValues = new Vector();
        Vector customFields = new Vector();

        String remaining = filter.trim();
        while (remaining != null && remaining.length() > 0) {
            StringBuffer fieldBuffer = new StringBuffer();
            StringBuffer operatorBuffer = new StringBuffer();
            StringBuffer valueBuffer = new StringBuffer();

            remaining = SqlFilterBuilder.parseExpressionParts(remaining, fieldBuffer, operatorBuffer, valueBuffer);

            String field = fieldBuffer.toString();
            String operator = operatorBuffer.toString();
            String value = valueBuffer.toString();

            if (field.equalsIgnoreCase("plain_text")) {
                searchOperator = operator;
                searchText = value;
            } else if (field.equalsIgnoreCase("status")) {
                statuses.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("priority")) {
                priorities.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("freeze_status")) {
                frozenStatuses.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("coverage")) {
                coverageNames.add(operator);
                coverageValues.add(Integer.parseInt(value));
            } else if (field.equalsIgnoreCase("type")) {
                types.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (field.equalsIgnoreCase("risk")) {
                risks.addAll(CConversionUtils.delimitedStringToStringVector(value));
            } else if (field.equalsIgnoreCase("qual")) {
                qualities.addAll(CConversionUtils.delimitedStringToStringVector(value));
            } else if (field.equalsIgnoreCase("nb_links")) {
                linkCountOperators.add(operator);
                linkCounts.add(Integer.parseInt(value));
            } else if (field.equalsIgnoreCase("last_modified")) {
                dateOperators.add(operator);
                dateValues.add(value);
            } else if (field.startsWith("field_")) {
                int fieldType = -1;
                int fieldId = -1;
                if (field.startsWith("field_string_choice_")) {
                    fieldType = 5;
                    fieldId = Integer.parseInt(field.substring(20, field.length()));
                } else if (field.startsWith("field_string_")) {
                    fieldType = 1;
                    fieldId = Integer.parseInt(field.substring(13, field.length()));
                } else if (field.startsWith("field_integer_")) {
                    fieldType = 2;
                    fieldId = Integer.parseInt(field.substring(14, field.length()));
                } else if (field.startsWith("field_boolean_")) {
                    fieldType = 3;
                    fieldId = Integer.parseInt(field.substring(14, field.length()));
                } else if (field.startsWith("field_html_")) {
                    fieldType = 4;
                    fieldId = Integer.parseInt(field.substring(11, field.length()));
                } else if (field.startsWith("field_date_")) {
                    fieldType = 6;
                    fieldId = Integer.parseInt(field.substring(11, field.length()));
                } else if (field.startsWith("field_user_")) {
                    fieldType = 7;
                    fieldId = Integer.parseInt(field.substring(11, field.length()));
                } else if (field.startsWith("field_usergroup_")) {
                    fieldType = 8;
                    fieldId = Integer.parseInt(field.substring(16, field.length()));
                } else {
                    System.err.println("invalid fieldName: " + field);
                    continue;
                }
                customFields.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(
                        fieldId, (short) fieldType, operator, value));
            } else {
                System.err.println("invalid fieldName: " + field);
            }
        }

        Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] folderAccessRights=" + folderAccessRights);

        Vector teamIds = (Vector) session.getAttribute("filtered_team_ids");
        if (teamIds == null || teamIds.isEmpty()) {
            teamIds = (Vector) session.getAttribute("team_ids");
        }

        String userId = (String) session.getAttribute("user_id");

        String sortClause = "ORDER BY folder_id, requirement_name";
        boolean emitted = false;

        buffer.append("[");

        for (int connectorIndex = 0; connectorIndex < AppContext.projectConfig.nbConnectors; connectorIndex++) {
            short connectorType = ConnectorRegistry.getConnectorType(connectorIndex);
            String connectorName = ConnectorRegistry.getConnectorName(connectorIndex);

            if (!enabledOnly || AppContext.requirementConnectorKinds[connectorIndex] == 1 || AppContext.requirementConnectorKinds[connectorIndex] == 2) {
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] | Requirement connector #" + connectorIndex + ": " + connectorType + "/" + connectorName);
                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] +------------------------------------------------+");

                if (emitted) {
                    buffer.append(",");
                }

                buffer.append("{\"type\":\"fl\",\"cType\":\"r\",\"cId\":" + connectorType
                        + ",\"cIndex\":" + connectorIndex
                        + ",\"cName\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(connectorName)) + "\""
                        + ",\"id\":" + (connectorIndex - 1000)
                        + ",\"name\":\"" + CTextUtils.escapeJsonValue(ConnectionRecovery.escapeHtml(connectorName)) + "\""
                        + ",\"childs\":[");

                emitted = true;

                if (AppContext.requirementConnectorKinds[connectorIndex] == 2) {
                    sortClause = "ORDER BY folder_id, requirement_id";
                }

                if (AppContext.requirementTreeEnabled) {
                    switch (AppContext.requirementConnectorKinds[connectorIndex]) {
                        case 1: {
                            defectSeverity = 2;

                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting requirement tree in main thread...");

                            HashMap folders;
                            if (teamIds.contains(10) || userId.equals("10")) {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3"));
                            } else {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3")
                                            .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(
                                                    AppContext.databaseType, folderAccessRights, "folder_id", false)));
                            }

                            HashMap folderPathPairs = queryMap((short) 1003,
                                    "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                            StringBuffer xsFilter = new StringBuffer();

                            if (searchText.length() > 0 && searchOperator.equalsIgnoreCase("CONTAINS")) {
                                xsFilter.append("AND (requirement_name LIKE '%" + CTextUtils.escapeStringForDatabase(searchText) + "%' ");
                                xsFilter.append("OR requirement_description LIKE '%" + CTextUtils.escapeStringForDatabase(searchText) + "%')\n");
                            }

                            if (statuses.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "status", statuses);
                            }

                            if (priorities.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "priority", priorities);
                            }

                            if (frozenStatuses.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "locked", frozenStatuses);
                            }

                            if (types.size() > 0) {
                                SqlFilterBuilder.appendStringInClause(xsFilter, "type", types);
                            }

                            if (risks.size() > 0) {
                                SqlFilterBuilder.appendRiskBandClauses(xsFilter, risks, (CLocalization) session.getAttribute("localization"));
                            }

                            if (qualities.size() > 0) {
                                SqlFilterBuilder.appendQualityBandClauses(xsFilter, qualities, (CLocalization) session.getAttribute("localization"));
                            }

                            if (coverageNames.size() > 0) {
                                for (int coverageIndex = 0; coverageIndex < coverageNames.size(); coverageIndex++) {
                                    String coverageOperator = (String) coverageNames.get(coverageIndex);
                                    int coverageValue = ((Integer) coverageValues.get(coverageIndex)).intValue();
                                    SqlFilterBuilder.appendIntCondition(xsFilter, "coverage", coverageOperator, coverageValue);
                                }
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 1, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 2, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 3, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 4, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 5, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 6, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 7, "req_int");
                            }

                            if (customFields.size() > 0) {
                                SqlFilterBuilder.appendCustomFieldFilter(xsFilter, customFields, (short) 8, "req_int");
                            }

                            String filter2 = xsFilter.toString();

                            System.out.println("\n\n" + "- - - - - query = " + filter2 + "\n\n");

                            String preFilteredRequirementsQuery = "SELECT table_req_int.requirement_id, requirement_name, status, priority, coverage, risk, locked, smart, invest, type FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint# \n#filter# "
                                    .replaceAll("#condition_current_revision_reqint#",
                                    SqlEscaper.reqintRevisionCondition("" + String.valueOf(session.getAttribute("timetag_id"))))
                                    .replaceFirst("#filter#", filter2);

                            System.out.println("\n\n" + "- - - - - preFilteredRequirementsQuery = " + preFilteredRequirementsQuery + "\n\n");

                            String preFilteredRequirementsQueryOnlyId = "SELECT table_req_int.requirement_id FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint# \n#filter# "
                                    .replaceAll("#condition_current_revision_reqint#",
                                    SqlEscaper.reqintRevisionCondition("" + String.valueOf(session.getAttribute("timetag_id"))))
                                    .replaceFirst("#filter#", filter2);

                            System.out.println("\n\n" + "- - - - - preFilteredRequirementsQueryOnlyId = " + preFilteredRequirementsQueryOnlyId + "\n\n");

                            HashMap requirements = queryMap((short) 1003,
                                    "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#"
                                            .replaceFirst("#sort_clause#", sortClause));

                            HashMap preFilteredRequirements = queryMap((short) 1032, preFilteredRequirementsQuery);

                            HashMap linkedTests = AppContext.settings.isSpecificationInLifecycleEnabled()
                                    ? queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE conn_index=#conn_index# #condition_current_link_req_spec# ORDER BY requirement_id, specification_id"
                                                    .replaceAll("#condition_current_link_req_spec#",
                                                            SqlEscaper.specLinkTimetagCondition("" + String.valueOf(session.getAttribute("timetag_id"))))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex))
                                    : queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE 1=1 AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                                                    .replaceAll("#condition_current_link_req_test#",
                                                            SqlEscaper.testLinkTimetagCondition("" + String.valueOf(session.getAttribute("timetag_id"))))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex));

                            boolean filterOnLinkCounts = linkCountOperators.size() > 0;
                            boolean filterOnDates = dateOperators.size() > 0;
                            HashMap submissionDates = new HashMap();

                            if (filterOnDates) {
                                String queryFormat = "SELECT requirement_id, MAX(date_submitted) FROM (#subQuery#) _req, table_change WHERE table_change.type=4 AND _req.requirement_id=table_change.id GROUP BY requirement_id"
                                        .replaceFirst("#subQuery#", preFilteredRequirementsQueryOnlyId);

                                submissionDates = DatabaseManager.getInstance().queryLatestSubmitDates(queryFormat);
                            }

                            if (filterOnLinkCounts || filterOnDates) {
                                Iterator reqIter = preFilteredRequirements.entrySet().iterator();

                                while (reqIter.hasNext()) {
                                    Map.Entry entry = (Map.Entry) reqIter.next();
                                    boolean toRemove = false;

                                    if (filterOnLinkCounts) {
                                        int nbLinks = 0;

                                        try {
                                            nbLinks = ((CIdArrayDescriptor) linkedTests.get(entry.getKey())).idArray.size();
                                        } catch (Exception ex) {
                                        }

                                        for (int i = 0; i < linkCountOperators.size(); i++) {
                                            if (((String) linkCountOperators.get(i)).equalsIgnoreCase("EQUALS")) {
                                                if (nbLinks != ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            } else if (((String) linkCountOperators.get(i)).equalsIgnoreCase("DIFFERS")) {
                                                if (nbLinks == ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            } else if (((String) linkCountOperators.get(i)).equalsIgnoreCase("GREATER")) {
                                                if (nbLinks <= ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            } else if (((String) linkCountOperators.get(i)).equalsIgnoreCase("LOWER")) {
                                                if (nbLinks >= ((Integer) linkCounts.get(i)).intValue()) {
                                                    reqIter.remove();
                                                    toRemove = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (!toRemove && filterOnDates) {
                                        String lastModified = (String) submissionDates.get(entry.getKey());

                                        if (lastModified != null) {
                                            Calendar lmcalendar = CCalendarUtils.stringToCalendar(lastModified);

                                            for (int i = 0; i < dateOperators.size(); i++) {
                                                if (((String) dateOperators.get(i)).equalsIgnoreCase("EQUALS")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) != 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("DIFFERS")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) == 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("GREATER")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) <= 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("LOWER")) {
                                                    if (lmcalendar.compareTo(CCalendarUtils.stringToCalendar((String) dateValues.get(i), false)) >= 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                } else if (((String) dateOperators.get(i)).equalsIgnoreCase("BETWEEN")) {
                                                    String[] values = ((String) dateValues.get(i)).split(",");
                                                    Calendar calendar2 = CCalendarUtils.stringToCalendar(values[0], false);
                                                    Calendar calendar3 = CCalendarUtils.stringToCalendar(values[1], false);

                                                    if (lmcalendar.compareTo(calendar2) <= 0 || lmcalendar.compareTo(calendar3) >= 0) {
                                                        reqIter.remove();
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            reqIter.remove();
                                        }
                                    }
                                }
                            }

                            appendFolderChildren(session, connectorIndex, connectorType, connectorName,
                                    folderAccessRights, folders, folderPathPairs,
                                    requirements, preFilteredRequirements,
                                    linkedTests, buffer, teamIds, userId);

                            break;
                        }
                        case 2: {
                            defectSeverity = 1;

                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting generic requirement tree in main thread...");

                            HashMap folders;
                            if (teamIds.contains(10) || userId.equals("10")) {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3"));

                            } else {
                                folders = queryMap((short) 1001,
                                        "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                                            .replaceFirst("#root_folder_id#", "3")
                                            .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(
                                                    AppContext.databaseType, folderAccessRights, "folder_id", false)));
                            }

                            HashMap folderPathPairs = queryMap((short) 1003,
                                    "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                            HashMap requirements2 = queryMap((short) 1003,
                                    "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id FROM table_req_generic, table_folder WHERE table_req_generic.folder_id=table_folder.folder_id #sort_clause#"
                                            .replaceFirst("#sort_clause#", sortClause));

                            HashMap requirements = queryMap((short) 1000,
                                    "SELECT requirement_id, external_id FROM table_req_generic ORDER BY external_id DESC"
                                            .replaceFirst("#sort_clause#", sortClause));

                            HashMap linkedTests = AppContext.settings.isSpecificationInLifecycleEnabled()
                                    ? queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE conn_index=#conn_index# #condition_current_link_req_spec# ORDER BY requirement_id, specification_id"
                                                    .replaceAll("#condition_current_link_req_spec#",
                                                            SqlEscaper.specLinkTimetagCondition("" + String.valueOf(session.getAttribute("timetag_id"))))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex))
                                    : queryMap((short) 1002,
                                            "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE 1=1 AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
                                                    .replaceAll("#condition_current_link_req_test#",
                                                            SqlEscaper.testLinkTimetagCondition("" + String.valueOf(session.getAttribute("timetag_id"))))
                                                    .replaceFirst("#conn_index#", "" + connectorIndex));

                            appendGenericFolderChildren(session, connectorIndex, connectorType, connectorName,
                                    folderAccessRights, folders, folderPathPairs, requirements2, requirements,
                                    linkedTests, buffer, teamIds, userId);

                            break;
                        }
                        case 8:
                        case 10:
                        case 13:
                        case 16: {
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                                    "getting external requirement tree in main thread...");

                            ThirdPartyRequirementEngine reqReplicated = (ThirdPartyRequirementEngine) session.getAttribute("thirdparty.requirement.engine." + connectorIndex);

                            if (reqReplicated != null) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
                                reqReplicated.appendIssueXml(session, connectorIndex, connectorType, connectorName, buffer);
                            } else {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
                                appendConnectorTree(session, connectorIndex, connectorType, connectorName, buffer);
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
                buffer.append("]}");
            }
        }

        buffer.append("]");

        return buffer.toString();
    }

}
