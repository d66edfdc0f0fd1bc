/*
 * Background job that generates Gherkin tests and step definitions for a folder, reporting
 * progress, output or failure through a LongTask. All the work happens in run: it parses the
 * flags, checks rights, and reads the destination folder's id and its child ids. Action code 3
 * then builds three lookup maps, from database queries or a requirement engine, and passes them to
 * GherkinTestGenerator. Codes 4 and 5 hand the ids straight to the AI generator. The fields are
 * request parameters captured at construction and only read afterwards. Progress climbs through
 * fixed steps up to 15 on the map path or jumps to 45 on the AI path, and any exception becomes
 * the reporter's error.
 */
package com.zenrano.xapiserver;

import acme.GherkinTestGenerator;
import acme.AppContext;
import acme.PanelGenerator;
import acme.RequirementEngine;
import acme.ServiceLocator;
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

/**
 * Runnable so it can run apart from the calling request thread; it works on the HttpSession
 * captured at construction.
 */
class TestGenerationTask
        implements Runnable {

    /**
     * Receives progress values and then either the output or an error; run sets neither when
     * actionType is not 3, 4 or 5.
     */
    final LongTask reporter;
    /**
     * Both flag strings default to true when null or blank; any text other than true, in any
     * letter case, means false.
     */
    final String generateTests;
    final String generateGherkin;
    final HttpSession session;
    /**
     * Parsed as a short and used to index AppContext.requirementConnectorTypes; when null or
     * blank, AppContext.defaultRequirementType is used instead.
     */
    final String typeId;
    final String folderId;
    /**
     * Parsed as the short code that chooses the generation path in run.
     */
    final String actionType;
    /**
     * Parsed as an integer on every path; with code 3 it also gives the initial folder name and
     * the key into the first map.
     */
    final String statementId;
    /**
     * Only 4 and 5 select data sources; it must not be null when actionType is 3, since equals is
     * called on it.
     */
    final String sourceKind;
    /**
     * The three templates are passed unchanged to the generator.
     */
    final String stepTemplate;
    final String scenarioTemplate;
    final String featureTemplate;

    /**
     * Only stores the arguments; nothing is checked or fetched until run.
     */
    TestGenerationTask(LongTask reporter, String generateTests,
                       String generateGherkin, HttpSession session,
                       String typeId, String folderId, String actionType,
                       String statementId, String sourceKind,
                       String stepTemplate, String scenarioTemplate, String featureTemplate) {
        this.reporter = reporter;
        this.generateTests = generateTests;
        this.generateGherkin = generateGherkin;
        this.session = session;
        this.typeId = typeId;
        this.folderId = folderId;
        this.actionType = actionType;
        this.statementId = statementId;
        this.sourceKind = sourceKind;
        this.stepTemplate = stepTemplate;
        this.scenarioTemplate = scenarioTemplate;
        this.featureTemplate = featureTemplate;
    }

    @Override
    public void run() {
        try {
            reporter.setProgress(1);

            boolean generateTests2 = true;
            if (generateTests != null && generateTests.trim().length() != 0)
                generateTests2 = generateTests.equalsIgnoreCase("true");

            boolean generateGherkin2 = true;
            if (generateGherkin != null && generateGherkin.trim().length() != 0)
                generateGherkin2 = generateGherkin.equalsIgnoreCase("true");

            // Right 602 is always needed, while right 648 is needed only when Gherkin generation
            // is on, so turning that flag off lowers the rights required.
            if (ApiResponses.checkRight(session, 602) != null) {
                reporter.setError("Not authorized to generate tests!");
                return;
            }
            if (generateGherkin2 && ApiResponses.checkRight(session, 648) != null) {
                reporter.setError("Not authorized to create Gherkin step definitions!");
                return;
            }

            // An explicit type id overrides the default requirement engine type
            short requirementType = AppContext.defaultRequirementType;
            if (typeId != null && typeId.trim().length() > 0)
                requirementType = Short.parseShort(typeId);

            reporter.setProgress(2);

            CLocalization localization = (CLocalization) session.getAttribute("localization");
            // String.valueOf turns a missing user_id attribute into the text null, so userId is
            // never null.
            String userId = "" + String.valueOf(session.getAttribute("user_id"));

            String xml4 = ServiceLocator.getSelectEngine().getFolderXml(folderId);
            Document doc = CXmlDocumentFactory.createXMLDoc(xml4);
            // The folder's id, read back from its XML, becomes the parent project key passed to
            // folder creation and to both generators.
            String parentProjectKey = CXmlDocumentFactory.getNodeStringValueFromXPath(doc, "object/@id");

            reporter.setProgress(3);

            String xml5 = ServiceLocator.getSelectEngine().getChildObjectsXml(folderId);
            doc = CXmlDocumentFactory.createXMLDoc(xml5);
            // Integer ids of every object below the folder, collected once and shared by both
            // generation paths.
            Vector parentProjectKeys = ConnectionRecovery.collectIdIntegers(
                    CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//object"));

            reporter.setProgress(4);

            // Code 3 builds the source maps here and codes 4 and 5 go to the AI generator; any
            // other code ends run without setting a result or an error.
            short typeCode = Short.parseShort(actionType);

            String parentProjectName = "";

            // The name starts as the folder name for statementId and is replaced later only for
            // external engines.
            if (typeCode == 3) {
                parentProjectName = ServiceLocator.getSelectEngine().getFolderNameById(statementId);

                HashMap statements2 = null;
                HashMap folders2 = null;
                HashMap folderLocount2 = null;

                // source kind "5": specifications, "4": requirements
                if (sourceKind.equals("5")) {
                    // The three queries fill, in order, the folder tree, folders joined with their
                    // specifications, and specification detail rows; the placeholders in the SQL
                    // text are replaced before each query runs.
                    statements2 = ServiceLocator.getTuService().runMapQuery((short) 1003,
                            "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                    reporter.setProgress(5);

                    folders2 = ServiceLocator.getTuService().runMapQuery((short) 1003,
                            "SELECT table_folder.folder_id, table_folder.folder_name, specification_id, specification_name FROM table_spec, table_folder WHERE table_spec.folder_id=table_folder.folder_id #sort_clause#"
                                    .replaceFirst("#sort_clause#", "ORDER BY table_folder.folder_id"));

                    reporter.setProgress(7);

                    folderLocount2 = ServiceLocator.getTuService().runMapQuery((short) 1008,
                            "SELECT table_spec.specification_id, specification_name, specification_description, status, priority FROM table_spec, table_spec_data, table_spec_data_tag WHERE 1=1 #condition_current_revision_spec#"
                                    .replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition("10")));

                    reporter.setProgress(9);

                } else if (sourceKind.equals("4")) {
                    // The connector type registered for requirementType picks the source; an
                    // unlisted type leaves all three maps null, as does a sourceKind other than 4
                    // or 5.
                    switch (AppContext.requirementConnectorTypes[requirementType]) {
                        case 1:
                            statements2 = ServiceLocator.getTuService().runMapQuery((short) 1003,
                                    "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                            reporter.setProgress(5);

                            folders2 = ServiceLocator.getTuService().runMapQuery((short) 1003,
                                    "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id, requirement_name FROM table_req_int, table_folder WHERE table_req_int.folder_id=table_folder.folder_id #sort_clause#"
                                            .replaceFirst("#sort_clause#", "ORDER BY table_folder.folder_id"));

                            reporter.setProgress(7);

                            folderLocount2 = ServiceLocator.getTuService().runMapQuery((short) 1008,
                                    "SELECT table_req_int.requirement_id, requirement_name, requirement_description, status, priority FROM table_req_int, table_req_int_data, table_req_int_data_tag WHERE 1=1 #condition_current_revision_reqint#"
                                            .replaceAll("#condition_current_revision_reqint#", SqlEscaper.requirementRevisionCondition("10")));

                            reporter.setProgress(9);

                            break;
                        // This branch reads only requirement ids per folder and orders the detail
                        // rows by external_id, descending.
                        case 2:
                            statements2 = ServiceLocator.getTuService().runMapQuery((short) 1003,
                                    "SELECT A.folder_id, A.folder_name, B.folder_id FROM table_folder A LEFT JOIN table_folder B ON A.folder_id = B.folder_id_2 ORDER BY A.folder_id, B.folder_name");

                            reporter.setProgress(5);

                            folders2 = ServiceLocator.getTuService().runMapQuery((short) 1003,
                                    "SELECT table_folder.folder_id, table_folder.folder_name, requirement_id FROM table_req_generic, table_folder WHERE table_req_generic.folder_id=table_folder.folder_id #sort_clause#"
                                            .replaceFirst("#sort_clause#", "ORDER BY table_folder.folder_id"));

                            reporter.setProgress(7);

                            folderLocount2 = ServiceLocator.getTuService().runMapQuery((short) 1008,
                                    "SELECT requirement_id, external_id FROM table_req_generic ORDER BY external_id DESC");

                            reporter.setProgress(9);
                            break;
                        // These connector types read the tree from a requirement engine, always
                        // keyed by statementId as an integer.
                        case 8:
                        case 10:
                        case 13:
                        case 16:
                            CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting external requirement tree in main thread...");

                            // Check whether there's a requirement engine in the session.
                            RequirementEngine engine = (RequirementEngine) session.getAttribute("thirdparty.requirement.engine." + requirementType);

                            // An engine stored in the session under the prefix plus
                            // requirementType is used in place of the global one from
                            // ServiceLocator.getReport, e.g. requirementType 8 reads attribute
                            // thirdparty.requirement.engine.8; both sides make the same three
                            // calls.
                            if (engine != null) {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                                        "REQUIREMENT ENGINE IN SESSION DETECTED !!! USING THIS SPECIFIC ENGINE (SPECIFIC TO THE CURRENT USER)...");
                                statements2 = engine.getIssueDescriptor(session, Integer.parseInt(statementId));

                                reporter.setProgress(5);

                                folders2 = engine.getProjectIssueDescriptors(session, Integer.parseInt(statementId));

                                reporter.setProgress(7);

                                folderLocount2 = engine.getProjectIssueDetails(session, Integer.parseInt(statementId));

                                reporter.setProgress(9);
                            } else {
                                CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ",
                                        "NO REQUIREMENT ENGINE IN THE SESSION (GLOBAL ENGINE)");
                                statements2 = ServiceLocator.getReport(requirementType).getIssueDescriptor(session, Integer.parseInt(statementId));

                                reporter.setProgress(5);

                                folders2 = ServiceLocator.getReport(requirementType).getProjectIssueDescriptors(session, Integer.parseInt(statementId));

                                reporter.setProgress(7);

                                folderLocount2 = ServiceLocator.getReport(requirementType).getProjectIssueDetails(session, Integer.parseInt(statementId));

                                reporter.setProgress(9);
                            }
                            break;
                    }
                }

                reporter.setProgress(15);

                // For external requirement engines, the name comes from the fetched tree.
                if (sourceKind.equals("4") && 
                		AppContext.requirementConnectorTypes[requirementType] != 1
                        && AppContext.requirementConnectorTypes[requirementType] != 2) {
                    // Only external engines rename the folder: the descriptor under statementId
                    // supplies the name, and a null map or missing entry keeps the earlier name.
                    CNameAndIdArrayDescriptor prd = statements2 == null ? null : (CNameAndIdArrayDescriptor) statements2.get(Integer.parseInt(statementId));
                    if (prd != null)
                        parentProjectName = prd.name;
                }

                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt sess]  ", "creating folder " + parentProjectName + " in " + folderId);

                // The new folder is created under folderId with the chosen name; a result of zero
                // or below stops with an error before any generation.
                int destinationFolderId = PanelGenerator.createFolder(Integer.parseInt(folderId),
                        parentProjectName, parentProjectKeys, parentProjectKey, userId, generateTests2);

                if (destinationFolderId <= 0) {
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel gen test]  ", "coudn't create root folder");
                    reporter.setError("Coudn't create root folder!");
                    return;
                }

                CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt sess]  ", "destination folder " + destinationFolderId);

                // sourceKind 5 is passed as 5 and every other value as 4; the root descriptor is
                // looked up again in the first map, or is null when that map is null.
                String output = GherkinTestGenerator.generateGherkinTests(session,
                        sourceKind.equals("5") ? (short) 5 : (short) 4,
                        statements2, folders2, folderLocount2, Integer.parseInt(statementId),
                        statements2 == null ? null : (CNameAndIdArrayDescriptor) statements2.get(Integer.parseInt(statementId)) ,
                        destinationFolderId, parentProjectKey, parentProjectKeys, stepTemplate, scenarioTemplate,featureTemplate,
                        generateTests2, generateGherkin2, localization, userId, requirementType);

                reporter.setResult(output);
            } else if (typeCode == 4 || typeCode == 5) {

                // The AI path builds no maps and creates no folder: progress jumps to 45 and the
                // generator gets folderId itself.
                reporter.setProgress(45);
                String output = GherkinTestGenerator.aiGenerateGherkinTest(session, typeCode,
                        Integer.parseInt(statementId), Integer.parseInt(folderId), parentProjectKey,
                        parentProjectKeys, stepTemplate, scenarioTemplate,featureTemplate,generateTests2,
                        generateGherkin2, localization, userId, requirementType);
                reporter.setResult(output);
            }
        } catch (Exception e) {
            // Any failure, including a number format error from parsing typeId, actionType,
            // statementId or folderId, is stored as the reporter's error instead of escaping the
            // thread.
            reporter.setError(e);
        }
    }
}
