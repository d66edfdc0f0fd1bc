/*
 * Builds the JSON array a client shows as the specification tree. buildSpecTree parses a
 * newline-separated filter description into criteria and turns most of them into SQL AND-clauses.
 * It then loads folder, specification and spec-to-test maps through queryMap, and removes from the
 * specification map the entries that fail the link-count and last-modified criteria, which are
 * checked in Java. appendFolderTree then walks the accessible root folders and the recycle bin,
 * and appendFolderContents recurses through subfolders before listing each folder's
 * specifications, skipping any that were removed. The three methods write in order into one shared
 * StringBuffer, and computeSpecMetrics supplies the numeric fields of each specification node.
 */
package acme;

import com.zenrano.xapiserver.ApiResponses;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CNameAndIdArrayDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.servlet.http.HttpSession;

/**
 * Every map built by buildSpecTree is a local that is passed down to the tree writers as
 * parameters, so the methods share data only through their arguments and the output buffer.
 */
public class SpecificationTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {

    private int treeDepth;

    private int limit;

    /**
     * Build and return the JSON code for the spec tree.
     *
     * @param session specifies user session to get settings and access rights
     * @param filterDescription specifies the filter description (\n separated expression) to use for this filter
     * @return the JSON code for requested spec tree
     */

	@SuppressWarnings("rawtypes")
	public String buildSpecTree(HttpSession session, String filterDescription) {
        // Receives JSON text despite its name; it is handed to appendFolderTree and its content is
        // what the method returns.
        StringBuffer specTreeHtmlCode = new StringBuffer();

        CTraceUtils.trace((short) 3,
                          AppContext.logLevel,
                          true,
                          "[thread utils  ]  ",
                          "[" + session.getId() + "] calling getSpecTree_API()...");

        // setting filter settings
        String fieldName;
        String option;
        String value;
        String orderByClause;
        StringBuffer currentLine = new StringBuffer();
        StringBuffer firstValue = new StringBuffer();
        StringBuffer secondValue = new StringBuffer();

        // Stays empty unless a plain_text criterion arrives, and an empty value adds no text
        // clause.
        String plainTextCriteriaType = "";
        String plainTextCriteriaValue = "";

        // Criteria collected from the description; coverage, nb_links and last_modified keep
        // operators and operands in two parallel vectors, where index i pairs an operator with its
        // operand.
        @SuppressWarnings("unchecked")
		Vector statusesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector prioritiesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector qualitiesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector freezeStatusesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector coverageCriteriaTypesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector coverageCriteriaValuesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector nbLinksCriteriaTypesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector nbLinksCriteriaValuesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector lastModifiedCriteriaTypesFilter = new Vector();
        @SuppressWarnings("unchecked")
		Vector lastModifiedCriteriaValuesFilter = new Vector();

        @SuppressWarnings("unchecked")
		Vector customFieldsCriteriaFilter = new Vector();
        // Scratch values for the custom-field branch, reset for each field_ criterion before its
        // prefix is examined.
        int typeFieldsInt = -1;
        int typeFieldsIds = -1;
        int currentIdCF = -1;

        // Analyze criteria (each filtered field is set on its own line, in the form "myFieldName##myOption##myValue##\n")
        filterDescription = filterDescription.trim();
        // Each pass consumes one line through parseExpressionParts, and its return value becomes
        // the remaining description, so the loop ends once nothing is left. For example, the line
        // "nb_links##GREATER##2##" adds GREATER to the operator vector and 2 to the value vector
        // at the same index.
        while (filterDescription != null && filterDescription.length() > 0) {
            fieldName = "";
            option = "";
            value = "";
            // The three buffers are recreated on every pass so that the parser fills empty buffers
            // for each line.
            firstValue = new StringBuffer();

            secondValue = new StringBuffer();
            currentLine = new StringBuffer();
            filterDescription = SqlFilterBuilder.parseExpressionParts(filterDescription, firstValue, secondValue, currentLine);
            fieldName = firstValue.toString();
            option = secondValue.toString();
            value = currentLine.toString();
            // A later plain_text line overwrites an earlier one, so only the last counts; list
            // criteria instead accumulate through addAll.
            if (fieldName.equalsIgnoreCase("plain_text")) {
                plainTextCriteriaType = option;
                plainTextCriteriaValue = value;
            } else if (fieldName.equalsIgnoreCase("status")) {
            	statusesFilter.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (fieldName.equalsIgnoreCase("priority")) {
            	prioritiesFilter.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (fieldName.equalsIgnoreCase("qual")) {
            	qualitiesFilter.addAll(CConversionUtils.delimitedStringToStringVector(value));
            } else if (fieldName.equalsIgnoreCase("freeze_status")) {
            	freezeStatusesFilter.addAll(CConversionUtils.delimitedStringToIntegerVector(value));
            } else if (fieldName.equalsIgnoreCase("coverage")) {
                coverageCriteriaTypesFilter.add(option);
                // Integer.parseInt throws NumberFormatException on a non-numeric value, and
                // nothing here catches it, so the whole build stops.
                coverageCriteriaValuesFilter.add(Integer.parseInt(value));
            } else if (fieldName.equalsIgnoreCase("nb_links")) {
                nbLinksCriteriaTypesFilter.add(option);
                nbLinksCriteriaValuesFilter.add(Integer.parseInt(value));
            } else if (fieldName.equalsIgnoreCase("last_modified")) {
                lastModifiedCriteriaTypesFilter.add(option);
                lastModifiedCriteriaValuesFilter.add ((String)value);
            } else if (fieldName.startsWith("field_")) {
                typeFieldsInt = -1;
                typeFieldsIds = -1;

                // custom field type is taken from the field name prefix, the id from its suffix
                if (fieldName.startsWith("field_string_choice_")) {
                    typeFieldsInt = 5;
                    currentIdCF = Integer.parseInt(fieldName.substring(20, fieldName.length()));
                } else if (fieldName.startsWith("field_string_")) {
                    typeFieldsInt = 1;
                    currentIdCF = Integer.parseInt(fieldName.substring(13, fieldName.length()));
                } else if (fieldName.startsWith("field_integer_")) {
                    typeFieldsInt = 2;
                    currentIdCF = Integer.parseInt(fieldName.substring(14, fieldName.length()));
                } else if (fieldName.startsWith("field_boolean_")) {
                    typeFieldsInt = 3;
                    currentIdCF = Integer.parseInt(fieldName.substring(14, fieldName.length()));
                } else if (fieldName.startsWith("field_html_")) {
                    typeFieldsInt = 4;
                    currentIdCF = Integer.parseInt(fieldName.substring(11, fieldName.length()));
                } else if (fieldName.startsWith("field_date_")) {
                    typeFieldsInt = 6;
                    currentIdCF = Integer.parseInt(fieldName.substring(11, fieldName.length()));
                } else if (fieldName.startsWith("field_user_")) {
                    typeFieldsInt = 7;
                    currentIdCF = Integer.parseInt(fieldName.substring(11, fieldName.length()));
                } else if (fieldName.startsWith("field_usergroup_")) {
                    typeFieldsInt = 8;
                    currentIdCF = Integer.parseInt(fieldName.substring(16, fieldName.length()));
                } else {
                    // An unknown field_ type is reported and skipped; the description was already
                    // advanced, so continue moves on to the next line.
                    System.err.println("invalid fieldName: " + fieldName);
                    continue;
                }

                // The descriptor keeps id, numeric type code, operator and raw value; the filter
                // passes below each receive the whole list along with one type code.
                customFieldsCriteriaFilter.add(new CCustomFieldIdTypeOperatorAndValueDescriptor(currentIdCF, (short) typeFieldsInt, option, value));
            } else {
                System.err.println("invalid fieldName: " + fieldName);
            }
        }

        // getting access rights
        @SuppressWarnings("rawtypes")
		Vector foldersAccessRights = AuthSessionUtils.getFolderAccessRights(session);
        CTraceUtils.trace((short) 4,
                          AppContext.logLevel,
                          true,
                          "[thread utils  ]  ",
                          "[" + session.getId() + "] folderAccessRights=" + foldersAccessRights);
        // A team selection stored as filtered_team_ids takes precedence; when it is absent or
        // empty, all of the session's team_ids are used.
        @SuppressWarnings("rawtypes")
		Vector currentUsersTeamIds = (Vector) session.getAttribute("filtered_team_ids");
        if (currentUsersTeamIds == null || currentUsersTeamIds.isEmpty()) {
            currentUsersTeamIds = (Vector) session.getAttribute("team_ids");
        }
        String uid = (String)session.getAttribute("user_id");

        /////////////////////////////////////
        // creating data maps
        /////////////////////////////////////

        orderByClause = "ORDER BY folder_id, specification_name";

        CTraceUtils.trace((short) 3,
                          AppContext.logLevel,
                          true,
                          "[thread utils  ]  ",
                          "getting specification tree in main thread...");
        // dados necessarios
        // arvore de pastas, dado usuario - vetor de ids de pastas
        @SuppressWarnings("rawtypes")
		HashMap foldersAndSubfolders = null;
        // Team id 10 or user id "10" skip the folder-id restriction and receive every child of
        // folder 4. Everyone else gets that query limited by an IN clause built from their
        // accessible folder ids.
        if (currentUsersTeamIds.contains(10) || uid.equals("10")) {
            foldersAndSubfolders  = queryMap(
                (short) 1001,
                "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# ORDER BY folder_name"
                    .replaceFirst("#root_folder_id#", "4")
                    );
        } else {
            foldersAndSubfolders = queryMap(
                (short) 1001,
                "SELECT folder_id, folder_name FROM table_folder WHERE folder_id_2=#root_folder_id# AND #folder_ids# ORDER BY folder_name"
                    .replaceFirst("#root_folder_id#", "4")
                    .replaceFirst("#folder_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.inClauseSplitSetting, foldersAccessRights, "folder_id", false))
            );
        }

        // arvore de pastas (folder_name, folder_id), por pasta dada - vetor de id/folder de pastas filhas
        @SuppressWarnings("rawtypes")
        HashMap foldersAndSubfoldersIds =
          queryMap(
              (short) 1003,
              "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name"
          );
        // monta filtro
        StringBuffer strFilter = new StringBuffer();
        // Every clause appended to strFilter starts with AND because the queries that receive it
        // begin with WHERE 1=1. Only the CONTAINS option yields a text clause: it matches name or
        // description, with the value escaped for the database and placed between % wildcards.
        if (plainTextCriteriaValue.length() > 0) {
            if (plainTextCriteriaType.equalsIgnoreCase("CONTAINS")) {
                strFilter.append("AND (specification_name LIKE '%" + CTextUtils.escapeStringForDatabase(plainTextCriteriaValue) + "%' ");
                strFilter.append("OR specification_description LIKE '%" + CTextUtils.escapeStringForDatabase(plainTextCriteriaValue) + "%')\n");
            }
        }
        // An empty vector adds nothing, which leaves that column unfiltered.
        if (statusesFilter.size() > 0) {
            SqlFilterBuilder.appendStringInClause(strFilter, "status", statusesFilter);
        }
        if (prioritiesFilter.size() > 0) {
            SqlFilterBuilder.appendStringInClause(strFilter, "priority", prioritiesFilter);
        }
        if (qualitiesFilter.size() > 0) {
            SqlFilterBuilder.appendQualityBandClauses(strFilter, qualitiesFilter, (CLocalization) session.getAttribute("localization"));
        }
        if (freezeStatusesFilter.size() > 0) {
            SqlFilterBuilder.appendStringInClause(strFilter, "locked", freezeStatusesFilter);
        }
        // One condition per coverage criterion, pairing index i of the operator and value vectors.
        if (coverageCriteriaTypesFilter.size() > 0) {
            for (int i = 0 ; i < coverageCriteriaTypesFilter.size() ; i++) {
                SqlFilterBuilder.appendIntCondition(strFilter, "coverage", (String)coverageCriteriaTypesFilter.get(i), ((Integer) coverageCriteriaValuesFilter.get(i)).intValue());
            }
        }
        // custom fields, one pass per field type
        if (customFieldsCriteriaFilter.size() > 0) {
            // Called once for each custom field type code from 1 to 8, matching the codes assigned
            // while parsing, each time with the full criterion list and the spec scope.
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 1,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 2,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 3,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 4,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 5,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 6,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 7,
                "spec"
                );
        }
        if (customFieldsCriteriaFilter.size() > 0) {
            SqlFilterBuilder.appendCustomFieldFilter(
                strFilter,
                customFieldsCriteriaFilter,
                (short) 8,
                "spec"
                );
        }

        // definicao dos dados da arvore
        String qS1 = "SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE 1=1 #condition_current_revision_spec# \n#filter# "
                .replaceAll("#condition_current_revision_spec#", SqlEscaper.currentRevisionSpecCondition("" + session.getAttribute("timetag_id")))
                .replaceFirst("#filter#", Matcher.quoteReplacement(strFilter.toString()));
        // Same filter but selecting only ids, so it can serve as the subquery for the
        // last-modified lookup. Matcher.quoteReplacement is needed because replaceFirst treats $
        // and backslash in the replacement as group references and escapes, and the filter text
        // may contain them.
        String query_spec_ids_tree_data = "SELECT table_spec.specification_id FROM table_spec, table_spec_data, table_spec_data_tag WHERE 1=1 #condition_current_revision_spec# \n#filter# "
                .replaceAll("#condition_current_revision_spec#", SqlEscaper.currentRevisionSpecCondition("" + session.getAttribute("timetag_id")))
                .replaceFirst("#filter#", Matcher.quoteReplacement(strFilter.toString()));

        /////////////////////////////////////
        // arvore de pastas * ESPECIFICACAO *
        @SuppressWarnings("rawtypes")
        HashMap foldersAndSpecificationsData  = queryMap(
            (short) 1003,
            "SELECT table_folder.folder_id, table_folder.folder_name, specification_id, specification_name FROM table_spec, table_folder WHERE table_spec.folder_id=table_folder.folder_id #sort_clause#"
                .replaceFirst("#sort_clause#", orderByClause)
        );

        // arvore de specs (dados resumidos para nivel mais raso)
        @SuppressWarnings("rawtypes")
		HashMap allSpecifications =
            queryMap(
                (short) 1033,
                qS1
            );

        // [spec->test]
        @SuppressWarnings("rawtypes")
		HashMap specsAndCurrentLinkedTests =
            queryMap(
                (short) 1002,
                "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE 1=1 #condition_current_link_spec_test# ORDER BY specification_id, test_id"
                    .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition("" + session.getAttribute("timetag_id")))
            );

        // Link count and last-modified date get no SQL clause; they are checked in Java against
        // maps that are already loaded.
        boolean nbLinksFilterNeeded = false;
        boolean lastModifiedFilterNeeded = false;
        if (nbLinksCriteriaTypesFilter.size() > 0) {
            nbLinksFilterNeeded = true;
        }
        if (lastModifiedCriteriaValuesFilter.size() > 0) {
            lastModifiedFilterNeeded = true;
        }

        // tabela des modif maxima
        @SuppressWarnings({ "rawtypes", "unchecked" })
		HashMap specsAndLastModifiedDate = new HashMap();
        // Loaded only when needed. The subquery limits the dates to specifications that passed the
        // SQL filter, and the result maps each id to its latest date_submitted as a string.
        if(lastModifiedFilterNeeded) {
            String qModifMax = "SELECT specification_id, MAX(date_submitted) FROM (#subQuery#) _spec, table_change WHERE table_change.type=5 AND _spec.specification_id=table_change.id GROUP BY specification_id"
                .replaceFirst("#subQuery#", Matcher.quoteReplacement(query_spec_ids_tree_data));
            specsAndLastModifiedDate = ServiceLocator.getInstance().getIdToStringMap(qModifMax);
        }
        // se necessario
        if (nbLinksFilterNeeded || lastModifiedFilterNeeded) {
         // Filtering works by removing entries from allSpecifications through the iterator, the
         // only removal that does not break the iteration; appendFolderContents later skips any
         // spec missing from this map.
         @SuppressWarnings("rawtypes")
		Iterator it = allSpecifications.entrySet().iterator();
         while(it.hasNext()) {
           Map.Entry mPairTc = (Map.Entry)it.next();
           // ok records whether the entry is still present, so the date checks never call
           // it.remove a second time on an entry, which the iterator would reject with
           // IllegalStateException.
           boolean ok = true;
           if (nbLinksFilterNeeded) {
             // numero de links
             int nb = 0;
             // A spec with no linked tests has no map entry; the resulting exception is swallowed
             // and nb stays 0.
             try { nb = ((CIdArrayDescriptor)specsAndCurrentLinkedTests.get(mPairTc.getKey())).idArray.size(); }
             catch(Exception e) {}
             int i = 0;
             // Every criterion must hold, and the first one that fails removes the spec and ends
             // the loop. Example: GREATER 2 keeps a spec with 3 links and removes one with exactly
             // 2.
             for(i=0; i<nbLinksCriteriaTypesFilter.size(); i++) {
               if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("EQUALS")) {
                 if(nb != ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
               else if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("DIFFERS")) {
                 if(nb == ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
               else if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("GREATER")) {
                 if(nb <= ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
               else if(((String)nbLinksCriteriaTypesFilter.get(i)).equalsIgnoreCase("LOWER")) {
                 if(nb >= ((Integer)nbLinksCriteriaValuesFilter.get(i)).intValue()) {
                   it.remove();
                   ok = false;
                   break;
                 }
               }
             }
           }
           // Date criteria run only for specs that survived the link checks; whenever any date
           // criterion is present, a spec with no recorded change date is removed.
           if (ok && lastModifiedFilterNeeded) {
               // data modificacao
               String lastModifiedDateBD = (String)specsAndLastModifiedDate.get(mPairTc.getKey());
               if (lastModifiedDateBD != null) {
                 Calendar cLastModifiedDateBD = CCalendarUtils.stringToCalendar(lastModifiedDateBD);
                 int i = 0;
                 // Comparisons use Calendar.compareTo, so EQUALS requires the stored date to
                 // compare equal to the parsed criterion date as a whole Calendar value.
                 for(i=0; i<lastModifiedCriteriaTypesFilter.size(); i++) {
                   if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("EQUALS")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) != 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("DIFFERS")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) == 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("GREATER")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) <= 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("LOWER")) {
                     if(cLastModifiedDateBD.compareTo(CCalendarUtils.stringToCalendar((String)lastModifiedCriteriaValuesFilter.get(i), false)) >= 0) {
                       it.remove();
                       break;
                     }
                   }
                   else if(((String)lastModifiedCriteriaTypesFilter.get(i)).equalsIgnoreCase("BETWEEN")) {
                     // BETWEEN expects two dates separated by a comma and keeps only dates
                     // strictly after the first and strictly before the second; a date equal to
                     // either bound is removed.
                     String s[] = ((String)lastModifiedCriteriaValuesFilter.get(i)).split(",");
                     Calendar cLastModifiedDateBD0 = CCalendarUtils.stringToCalendar(s[0], false);
                     Calendar cLastModifiedDateBD1 = CCalendarUtils.stringToCalendar(s[1], false);
                     if ((cLastModifiedDateBD.compareTo(cLastModifiedDateBD0) <= 0) || (cLastModifiedDateBD.compareTo(cLastModifiedDateBD1) >= 0)) {
                       it.remove();
                       break;
                     }
                   }
                 }
               } else {
                 // se a data de modif nao eh encontrada => spec eliminada
                 it.remove();
               }
             }
         }
        }

        /////////////////////////////////////
        // appending the spec tree
        /////////////////////////////////////

        // appending tree to specTreeHtmlCode
        appendFolderTree(
                   session,
                   foldersAccessRights,
                   foldersAndSubfolders,
                   foldersAndSubfoldersIds,
                   foldersAndSpecificationsData,
                   allSpecifications,
                   specsAndCurrentLinkedTests,
                   specTreeHtmlCode,
                   currentUsersTeamIds,
                   uid
                   );
        // By now appendFolderTree has written one complete JSON array into the buffer.
        return specTreeHtmlCode.toString();
    }

    /**
     * Appends the accessible root folders, their contents and the recycle bin as a JSON array.
     */
    private void appendFolderTree(HttpSession session, @SuppressWarnings("rawtypes") Vector foldersAccessRights, @SuppressWarnings("rawtypes") HashMap foldersAndSubfolders, @SuppressWarnings("rawtypes") HashMap foldersAndSubfoldersIds,  @SuppressWarnings("rawtypes") HashMap foldersAndSpecificationsData, @SuppressWarnings("rawtypes") HashMap specsAndFilteredTests, @SuppressWarnings("rawtypes") HashMap specsAndCurrentLinkedTests, StringBuffer specTreeHtmlCode, @SuppressWarnings("rawtypes") Vector currentUsersTeamIds, String uid) {

        // Tracks whether a sibling was already written, so that a comma precedes every object but
        // the first.
        boolean first = true;

        // starting tree
        specTreeHtmlCode.append("[");

        @SuppressWarnings("rawtypes")
		Iterator it1 = foldersAndSubfolders.keySet().iterator();
        // Root folders come from the keys of foldersAndSubfolders, so their order follows that
        // HashMap's iteration, not the SQL ORDER BY.
        while(it1.hasNext()) {
          Object folderIdObj = it1.next();
          int folderId = ((Integer)folderIdObj).intValue();
          // ignorando pastas iniciais
          boolean ok = true;
          // Ids up to 13 and the recycle bin are left out here; the bin is added separately after
          // the loop.
          if (folderId <= 13 || folderId == AppContext.recycleBinFolderId) {
            ok = false;
          }
          // verifica direito
          if (ok) {
            // Unless the team 10 or user "10" bypass applies, a root folder must appear in
            // foldersAccessRights; the Integer key object is looked up as is.
            if(!(currentUsersTeamIds.contains(10) || uid.equals("10")) && !foldersAccessRights.contains(folderIdObj)) {
              ok = false;
            }
          }
          if (ok) {
              // Name and child ids come from the map of every folder; a root folder absent from it
              // produces no output.
              CNameAndIdArrayDescriptor folderAction = (CNameAndIdArrayDescriptor) foldersAndSubfoldersIds.get(folderIdObj);
              if (folderAction!=null){
                CTraceUtils.trace((short) 4,
                                  AppContext.logLevel,
                                  true,
                                  "[thread utils  ]  ",
                                  "   rootFolder: "+folderAction);

                if (!first) specTreeHtmlCode.append(",");
                first = false;

                // Names are HTML-escaped and then JSON-escaped so they fit inside the quoted
                // string; the childs array is filled by the recursive call and closed by "]}".
                specTreeHtmlCode.append("{\"type\":\"fl\",\"id\":" + folderIdObj + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(folderAction.name)) + "\",\"childs\":[");
                appendFolderContents(session, foldersAccessRights, foldersAndSubfoldersIds, foldersAndSpecificationsData, specsAndFilteredTests, specsAndCurrentLinkedTests, ((Integer)folderIdObj).intValue(), folderAction, specTreeHtmlCode, currentUsersTeamIds, uid);
                specTreeHtmlCode.append("]}");
              }
          }
        }

        // and appending recycle bin also
        if (session != null && ApiResponses.hasRight(session, 2003)) {
          if (!first) specTreeHtmlCode.append(",");
          first = false;
          specTreeHtmlCode.append("{\"type\":\"rb\",\"id\":" + AppContext.recycleBinFolderId + ",\"name\":\"" + ((CLocalization)(session.getAttribute("localization"))).getTerm("label.Recycle_bin") + "\",\"childs\":[");
          appendFolderContents(session, foldersAccessRights, foldersAndSubfoldersIds, foldersAndSpecificationsData, specsAndFilteredTests, specsAndCurrentLinkedTests, AppContext.recycleBinFolderId, (CNameAndIdArrayDescriptor) foldersAndSubfoldersIds.get(Integer.valueOf(AppContext.recycleBinFolderId)), specTreeHtmlCode, currentUsersTeamIds, uid);
          specTreeHtmlCode.append("]}");
        }

        // ending tree
        specTreeHtmlCode.append("]");
    }


	/**
     * Recursive function that will append the folder contents.
     */
    private void appendFolderContents(HttpSession session, @SuppressWarnings("rawtypes") Vector foldersAccessRights, @SuppressWarnings("rawtypes") HashMap foldersAndSubfolders, @SuppressWarnings("rawtypes") HashMap foldersAndSpecificationsData, @SuppressWarnings("rawtypes") HashMap specsAndFilteredTests, @SuppressWarnings("rawtypes") HashMap specsAndCurrentLinkedTests, int folderId, CNameAndIdArrayDescriptor folderAction, StringBuffer specTreeHtmlCode, @SuppressWarnings("rawtypes") Vector currentUsersTeamIds, String uid) {

        // adding subfolders to tree node
        boolean first = true;
        // Subfolders are written before specs, each as an fl object whose childs array is filled
        // by a recursive call, so recursion depth follows the folder nesting.
        if (folderAction != null && folderAction.idArray !=null) {
            @SuppressWarnings("rawtypes")
			ArrayList aSubFolders = folderAction.idArray;
            for (Object oSubFolderId : aSubFolders) {
                int subFolderId = ((Integer)oSubFolderId).intValue();
                // A subfolder without access is skipped together with its whole subtree, even when
                // deeper folders would be accessible.
                if(currentUsersTeamIds.contains(10) || uid.equals("10") || foldersAccessRights.contains(Integer.valueOf(subFolderId))) {

                  if (!first) specTreeHtmlCode.append(",");
                  first = false;

                  specTreeHtmlCode.append("{\"type\":\"fl\", \"id\":" + subFolderId + ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(((CNameAndIdArrayDescriptor)foldersAndSubfolders.get(Integer.valueOf(subFolderId))).name)) + "\",\"childs\":[");
                    CNameAndIdArrayDescriptor nad = (CNameAndIdArrayDescriptor) foldersAndSubfolders.get(Integer.valueOf(subFolderId));
                    if (nad != null) {
                      appendFolderContents(session, foldersAccessRights, foldersAndSubfolders, foldersAndSpecificationsData, specsAndFilteredTests, specsAndCurrentLinkedTests, subFolderId, nad, specTreeHtmlCode, currentUsersTeamIds, uid);
                    }

                  specTreeHtmlCode.append("]}");
                }
            }
        }

        // adding spec to tree nodes
        CNameAndIdArrayDescriptor folderData = (CNameAndIdArrayDescriptor) foldersAndSpecificationsData.get(folderId);
        // adicionar apenas as spec visiveis
        if (folderData != null){
          CTraceUtils.trace((short) 4,
                            AppContext.logLevel,
                            true,
                            "[thread utils  ]  ",
                            "      folder: "+folderData);

          @SuppressWarnings("rawtypes")
		ArrayList words = folderData.idArray;
          // The folder's id list holds every spec stored in it, including those that filtering
          // removed from specsAndFilteredTests.
          for(Object oSpecId: words){
              int specId = ((Integer) oSpecId).intValue();
              SpecificationDescriptor specAtTop = (SpecificationDescriptor)specsAndFilteredTests.get(Integer.valueOf(specId));
              // A spec absent from specsAndFilteredTests either failed a filter or did not match
              // the current-revision query, so it is left out of the node.
              if (specAtTop == null) {
                CTraceUtils.trace((short) 4,
                                   AppContext.logLevel,
                                   true,
                                   "[thread utils  ]  ",
                                   "missing or filtered specification data " + specId);
                continue;
              }

              CTraceUtils.trace((short) 4,
                                AppContext.logLevel,
                                true,
                                "[thread utils  ]  ",
                                "         specification: "+specAtTop);


              CIdArrayDescriptor linkedTestsIds = (CIdArrayDescriptor)specsAndCurrentLinkedTests.get(specId);
              // The list's toString form, such as [3, 7], serves directly as the JSON T array; a
              // spec without links gets [].
              String linkedTestsIdsAsDecimalStrings = (linkedTestsIds == null ? "[]" : linkedTestsIds.idArray.toString());
              CTraceUtils.trace((short) 4,
                                AppContext.logLevel,
                                true,
                                "[thread utils  ]  ",
                                "         tests: "+linkedTestsIds);

              // calcula nbTests
              Object[] metrics = computeSpecMetrics(specAtTop.priority, specAtTop.coverage, linkedTestsIds);

              // {"type":"s", "id":5, "name":"Customizing_the_online_spec_form_and_spec_categories", "qual":50, "nbS":1, "nbT":4, "n1":4},

              if (!first) specTreeHtmlCode.append(",");
                first = false;

               // computing score
              short score = 0;
               // The qual field carries the SMART or INVEST score according to the global setting,
               // and 0 for any other setting value.
               if (AppContext.settings.specificationScoringType.equals("SMART"))
                   score = specAtTop.smartScore;
               else if  (AppContext.settings.specificationScoringType.equals("INVEST"))
                   score = specAtTop.investScore;

               // metrics indexes 0 to 3 map to nbT, pn1, pcn1 and n1, and nbS is always 1 for a
               // single spec.
               specTreeHtmlCode.append("{\"type\":\"s\",\"id\":" + specId +
                                       ",\"name\":\"" + CTextUtils.escapeJsonValue(XStudioUtilities.escapeHtml(specAtTop.name)) +
                                       "\",\"status\":" + specAtTop.status +
                                       ",\"priority\":" + specAtTop.priority +
                                       ",\"qual\":" + score +
                                       ",\"freeze\":" + specAtTop.locked +
                                       ",\"nbS\":1" +
                                       ",\"nbT\":" + metrics[0] +
                                       ",\"pn1\":" + metrics[1] +
                                       ",\"pcn1\":" + metrics[2] +
                                       ",\"n1\":" + metrics[3] +
                                       ",\"T\":" + linkedTestsIdsAsDecimalStrings + "}");
          }
        }
    }

    /**
     * Returns { number of linked tests, priority weight, coverage * priority weight, coverage }.
     */
    public static Object[] computeSpecMetrics(short priority, short coverage, CIdArrayDescriptor linkedTestsIds) {
        // A null descriptor or a null id list counts as zero linked tests.
        int nbLinkedTests = 0;
        if (linkedTestsIds != null && linkedTestsIds.idArray != null) nbLinkedTests = linkedTestsIds.idArray.size();
        long n1 = 0L;
        double q = 0;
        int nbT1 = 0;
        long p = ScoreCalculator.getPriorityWeight(priority);
        // Example: coverage 50 with a priority weight of 3 gives pcn1 150.0 and n1 50.
        double pcn1 = (double) coverage * ScoreCalculator.getPriorityWeight(priority);

        // The values are boxed as Integer, Long, Double and Short, which string concatenation
        // prints as plain numbers in the JSON.
        return new Object[] { Integer.valueOf(nbLinkedTests), Long.valueOf(p), pcn1, coverage };
    }

}
