/*
 * Static handlers for statement records, each taking the HTTP session and request strings and
 * returning a response string. Read handlers fetch XML from the select engine and convert it to
 * JSON. Write handlers check their inputs first, then the user's rights, then look for duplicates,
 * and only then change data. The ApiResponses check helpers return an error string or null, and
 * each handler returns the first non-null one unchanged. The similarity handler builds its JSON by
 * hand from catalog pairs. The merge handler repoints tests through TestApiHandler and the JSON
 * form helpers at the end of the class, and only then deletes the merged statement.
 */
package com.zenrano.xapiserver;

import acme.StepDefinitionCatalog;
import acme.AppContext;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.ShortSamples;
import acme.SimilarPair;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields: every handler is static and shares nothing but the services reached through
 * ServiceLocator and AppContext.
 */
public class StatementApi implements PresetValues, ReportExportable, ShortSamples,
                                        IConstants, IConstantsStyle, IConstantsThread {

    /**
     * A null, empty or all-blank type selects every statement; otherwise only statements of the
     * given type are fetched, with the type passed untrimmed. The session parameter is not read.
     */
    public static String getStatementsByType(HttpSession session, String statementType) {
        String xml;
        if (statementType == null || statementType.trim().length() <= 0) {
            xml = ServiceLocator.getSelectEngine().getAllStatementsXml();
        } else {
            String statementTypeError = ApiResponses.checkNotEmpty("statementType", statementType);
            if (statementTypeError != null) {
                return statementTypeError;
            }
            xml = ServiceLocator.getSelectEngine().getStatementsXmlByType(statementType);
        }

        return CConversionUtils.xmlToJson(xml);
    }

    /**
     * The comma-separated list is split and each piece must pass the integer check, but the
     * original string, not the split vector, is what goes to the select engine. The session is
     * used for nothing else here.
     */
    public static String getStatementsByIds(HttpSession session, String statementIds) {
        Vector statementIdsVector = CConversionUtils.delimitedStringToStringVector(statementIds, ",");
        String statementIdError = ApiResponses.checkIntegerList("statementIds", statementIdsVector);
        if (statementIdError != null) {
            return statementIdError;
        }
        String xml = ServiceLocator.getSelectEngine().getStatementsXmlByIds(statementIds);
        return CConversionUtils.xmlToJson(xml);
    }

    /**
     * Uses the CLocalization stored under the session attribute localization so the texts follow
     * the user's language; no parameter is checked.
     */
    public static String getLocalizedStatements(HttpSession session) {
        CLocalization localization = (CLocalization) session.getAttribute("localization");
        String xml = ServiceLocator.getSelectEngine().getLocalizedStatementsXml(localization);

        return CConversionUtils.xmlToJson(xml);

    }

    /**
     * After the id check, the XML is built with the session localization and converted with
     * AppContext.isNotDefaultThread() as the second xmlToJson argument.
     */
    public static String getStatementById(HttpSession session, String statementId) {
        String statementIdError = ApiResponses.checkIdParameter("statementId", statementId);
        if (statementIdError != null) {
            return statementIdError;
        }
        CLocalization localization = (CLocalization) session.getAttribute("localization");
        String xml = ServiceLocator.getSelectEngine().getStatementXml(statementId, localization);
        return CConversionUtils.xmlToJson(xml, AppContext.isNotDefaultThread());
    }

    /**
     * A null from findDescription is how an unknown id shows up, and it becomes an invalid
     * statement error; otherwise the text is wrapped under the key description.
     */
    public static String getStatementDescription(HttpSession session, String statementId) {
        String statementIdError = ApiResponses.checkIdParameter("statementId", statementId);
        if (statementIdError != null) {
            return statementIdError;
        }
        String description = ServiceLocator.getSelectEngine().findDescription(statementId);
        if (description != null) {
            return ApiResponses.valueResponse(description, "description");
        } else{
            return ApiResponses.error("invalid statement!");
        }
    }

    /**
     * Same flow as getStatementDescription, reading the help text and wrapping it under the key
     * help.
     */
    public static String getStatementHelp(HttpSession session, String statementId) {
        String statementIdError = ApiResponses.checkIdParameter("statementId", statementId);
        if (statementIdError != null) {
            return statementIdError;
        }
        String help = ServiceLocator.getSelectEngine().findHelp(statementId);
        if (help != null) {
            return  ApiResponses.valueResponse(help, "help");
        } else{
            return ApiResponses.error("invalid statement!");
        }
    }

    /**
     * Unlike getStatementById, no localization is used and the one-argument conversion is applied.
     */
    public static String getStatementDetails(HttpSession session, String statementId) {
        String statementIdError = ApiResponses.checkIdParameter("statementId", statementId);
        if (statementIdError != null) {
            return statementIdError;
        }
        String xml = ServiceLocator.getSelectEngine().getStatementXmlById(statementId);
        return CConversionUtils.xmlToJson(xml);
    }

    /**
     * Order of checks: non-empty type, non-empty description, right 648, then no existing row with
     * the same type and description; only after all of them is the row inserted.
     */
    public static String createStatement(HttpSession session, String statementType, String statementDescription, String help) {

        String statementTypeError = ApiResponses.checkNotEmpty("statementType", statementType);
        if (statementTypeError != null) {
            return statementTypeError;
        }
        String descriptionError = ApiResponses.checkNotEmpty("statementDescription", statementDescription);
        if (descriptionError != null) {
            return descriptionError;
        }
        String statementTypeAccess = ApiResponses.checkRight(session, 648);
        if (statementTypeAccess != null) {
            return statementTypeAccess;
        }

        // A null help is stored as an empty string, so the inserted help is never null.
        if (help == null) {
            help = "";
        }

        CLocalization localization = (CLocalization) session.getAttribute("localization");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt agnt]  ", "checking if the statement with description \"" + statementDescription + "\" already exists in the database...");
        // The duplicate test matches both columns together, so the same description under another
        // type is allowed. The error text comes from the session localization, so that attribute
        // must be set.
        if (ServiceLocator.getSelectEngine().countRowsByTwoFields("table_statement", "statement_type",statementType, "statement_description",statementDescription) > 0) {
            return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));
        }

        int newStatementId = ServiceLocator.getAttachmentManager().insertStatement(statementType, statementDescription, help);

        // A positive id means the insert worked; the id is written as a bare number, e.g. 42 gives
        // {"result":"success","id":42}.
        if (newStatementId > 0) {
            return "{\"result\":\"success\",\"id\":"+newStatementId+"}";
        } else {
            return ApiResponses.genericErrorResponse();
        }
    }

    /**
     * Same checks as createStatement, but a valid statementId is required first, and the row is
     * changed through the thread utilities.
     */
    public static String updateStatement(HttpSession session, String statementId, String statementType, String statementDescription, String help) {
        String idError = ApiResponses.checkIdParameter("statementId", statementId);
        if (idError != null) {
            return idError;
        }
        String statementTypeError = ApiResponses.checkNotEmpty("statementType", statementType);
        if (statementTypeError != null) {
            return statementTypeError;
        }
        String descriptionError = ApiResponses.checkNotEmpty("statementDescription", statementDescription);
        if (descriptionError != null) {
            return descriptionError;
        }
        String statementTypeAccess = ApiResponses.checkRight(session, 648);
        if (statementTypeAccess != null) {
            return statementTypeAccess;
        }

        if (help == null) {
            help = "";
        }

        CLocalization localization = (CLocalization) session.getAttribute("localization");

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[panel crt agnt]  ", "checking if the statement with description \"" + statementDescription + "\" already exists in the database...");
        // Besides the type and description, the count is also given the statement_id column and
        // this id, which is where it differs from the create-time check.
        if (ServiceLocator.getSelectEngine().countOtherRowsByTwoFields("table_statement", "statement_type",statementType, "statement_description", statementDescription, "statement_id", statementId) > 0) {
            return ApiResponses.error(localization.getTerm("error.content.Item_already_exists"));
        }

        int rc = ServiceLocator.getThreadUtils().updateStatementDetails(statementId, statementType, statementDescription, help);

        // Any return code from zero upward is success, so an update that changes no row still
        // reports success; the id is echoed exactly as the caller sent it.
        if (rc >= 0) {
            return "{\"result\":\"success\",\"id\":"+statementId+"}";
        } else {
            return ApiResponses.genericErrorResponse();
        }
    }

    /**
     * The list is validated before right 649 is checked, so a malformed list is reported even to a
     * user without that right. The delete return code is turned into the response by
     * ApiResponses.result.
     */
    public static String deleteStatements(HttpSession session, String statementIds) {
        Vector vector = CConversionUtils.delimitedStringToStringVector(statementIds,",");
        String vectorError = ApiResponses.checkIntegerList("statementIds", vector);
        if (vectorError != null) {
            return vectorError;
        }
        String idListAccess = ApiResponses.checkRight(session, 649);
        if (idListAccess != null) {
            return idListAccess;
        }
        int rc = ServiceLocator.getSqlDeleteQueries().deleteStatements(vector);
        return ApiResponses.result(rc);
    }

    /**
     * The list is split before testId is checked, but a testId error is still reported first. Ids
     * become integers only after every piece has passed the integer check.
     */
    public static String assignStatementsToTest(HttpSession session, String testId, String statementIdList) {
        Vector statementIdsVector = CConversionUtils.delimitedStringToStringVector(statementIdList, ",");
        String testIdError = ApiResponses.checkIdParameter("testId", testId);
        if (testIdError != null) {
            return testIdError;
        }
        String statementIdsError = ApiResponses.checkIntegerList("statementIds", statementIdsVector);
        if (statementIdsError != null) {
            return statementIdsError;
        }

        Vector statementIds = CConversionUtils.vectorStringToVectorInt(statementIdsVector);
        int nbRowsInserted = ServiceLocator.getAttachmentManager().insertTestStatements(statementIds, testId);

        // A count of zero or below becomes an error carrying that count as its code, e.g. 0 rows
        // gives an error with code 0.
        if (nbRowsInserted > 0) {
            return "{\"result\":\"success\",\"id\":"+testId+",\"nbStatementsInserted\":"+nbRowsInserted+"}";
        } else {
            return ApiResponses.errorWithCode(nbRowsInserted, "Couldn't assign statements to the test");
        }
    }

    /**
     * Returns the matrix pairs among a limited set of statements of one type, the names of the
     * items that appear as idX, and the limits from the application properties.
     */
    public static String getSimilarityMatrix(HttpSession session, String statementType) {
        String similarityStatementTypeError = ApiResponses.checkNotEmpty("statementType", statementType);
        if (similarityStatementTypeError != null) {
            return similarityStatementTypeError;
        }
        String similarityStatementTypeAccess = ApiResponses.checkRight(session, 600);
        if (similarityStatementTypeAccess != null) {
            return similarityStatementTypeAccess;
        }

        // The type is parsed as a short only after the non-empty and right checks.
        short stype = Short.parseShort(statementType);

        // The full id list is kept so that nbItems reports the count before limiting.
        List allStatements = AdminApiHandler.parseObjectIds(
                ServiceLocator.getSelectEngine().getStatementsXmlByType(statementType));

        // Restrict the items shown in the matrix
        List visibleItems = AdminApiHandler.limitMatrixItems(allStatements,
                (BiFunction<List, Integer, List>) (items, n) -> StepDefinitionCatalog.getInstance()
                        .selectMostSimilar(stype, items, n.intValue()));

        // Pairs are computed only among the visible items returned by limitMatrixItems.
        List matrix = StepDefinitionCatalog.getInstance().findSimilarPairs(stype, visibleItems);

        // Insertion order keeps item entries in the order their ids first appear as idX; an id
        // seen only as idY gets no entry. Example: pairs (1,2), (1,3), (2,3) give items 1 then 2.
        LinkedHashMap itemsMap = new LinkedHashMap();
        StringBuffer pairs = new StringBuffer();
        for (int i = 0; i < matrix.size(); i++) {
            SimilarPair pair = (SimilarPair) matrix.get(i);
            if (!itemsMap.containsKey(pair.idX)) {
                itemsMap.put(pair.idX, pair.nameX);
            }

            // A comma goes before every pair after the first; score is written unquoted, as the
            // pair holds it.
            pairs.append(i > 0 ? "," : "")
                    .append("{\"idX\":").append(pair.idX)
                    .append(", \"idY\":").append(pair.idY)
                    .append(", \"score\":").append(pair.score).append('}');
        }

        StringBuffer items = new StringBuffer();
        boolean first = true;
        // A flag tracks the separator here because the loop runs over map entries rather than an
        // index.
        for (Iterator i = itemsMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            // Only names are escaped; ids are written unquoted.
            items.append(first ? "" : ",")
                    .append("{\"id\":").append(e.getKey())
                    .append(", \"name\":\"").append(CTextUtils.escapeJsonValue((String) e.getValue())).append("\"}");
            first = false;
        }

        // minScore and maxItems come from applicationPropsAlt, while nbItems is the size of the
        // unlimited list.
        return new StringBuilder().append("{\"items\":[").append(items).append("], \"matrix\":[")
                .append(pairs).append("], \"minScore\": ")
                .append(AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                .append(", \"nbItems\": ").append(allStatements.size())
                .append(", \"maxItems\": ").append(AppContext.applicationPropsAlt.getSimilarityMaxMatrixItems())
                .append("}")
                .toString();
    }

    /**
     * Merges two statements: the tests using {@code mergeStatementId} are
     * re-pointed to {@code keepStatementId}, after which {@code mergeStatementId}
     * is deleted if no test was skipped or failed.
     *
     * Requires both statements to be of the same type and to have a compatible
     * parameter shape. Tests for which a usage count is reported are left
     * untouched and surfaced as {@code skippedTests}.
     */
    public static String mergeStatements(HttpSession session, String keepStatementId, String mergeStatementId) {
        String keepStatementIdError = ApiResponses.checkIdParameter("keepStatementId", keepStatementId);
        if (keepStatementIdError != null) {
            return keepStatementIdError;
        }
        String mergeStatementIdError = ApiResponses.checkIdParameter("mergeStatementId", mergeStatementId);
        if (mergeStatementIdError != null) {
            return mergeStatementIdError;
        }
        // Both rights 648 and 649 are needed; they are checked in turn and the first failure is
        // returned.
        String statementTypeAccess = ApiResponses.checkRight(session, 648);
        if (statementTypeAccess != null) {
            return statementTypeAccess;
        }
        String idListAccess = ApiResponses.checkRight(session, 649);
        if (idListAccess != null) {
            return idListAccess;
        }

        // Both ids already passed checkIdParameter, so parsing is expected to succeed; comparing
        // integers also catches the same id written two ways, such as 7 and 07.
        int keepId = Integer.parseInt(keepStatementId);
        int mergeId = Integer.parseInt(mergeStatementId);
        if (keepId == mergeId) {
            return ApiResponses.invalidRequest("keepStatementId and mergeStatementId must be different");
        }

        // One pass over all statements reads the type and description of both ids; else-if is
        // enough because the ids are known to differ.
        String allXml = ServiceLocator.getSelectEngine().getAllStatementsXml();
        NodeList nodeAllStatements = CXmlDocumentFactory.getNodeList(CXmlDocumentFactory.createXMLDoc(allXml), "object");

        String keepType = null;
        String keepDescription = null;
        String mergeType = null;
        String mergeDescription = null;
        for (int i = 0; i < nodeAllStatements.getLength(); i++) {
            Node statementNode = nodeAllStatements.item(i);
            String statementId = statementNode.getAttributes().getNamedItem("id").getNodeValue();
            // The match is against the integer turned back into text, so an id attribute written
            // as 07 would not match 7.
            if (statementId.equals("" + keepId)) {
                keepType = statementNode.getAttributes().getNamedItem("typeAttr").getNodeValue();
                keepDescription = statementNode.getAttributes().getNamedItem("description").getNodeValue();
            } else if (statementId.equals("" + mergeId)) {
                mergeType = statementNode.getAttributes().getNamedItem("typeAttr").getNodeValue();
                mergeDescription = statementNode.getAttributes().getNamedItem("description").getNodeValue();
            }
        }
        // Existence is judged by the description, which is read together with the type in the same
        // branch.
        if (keepDescription == null) {
            return ApiResponses.invalidRequest("keepStatementId " + keepId + " does not exist");
        }
        if (mergeDescription == null) {
            return ApiResponses.invalidRequest("mergeStatementId " + mergeId + " does not exist");
        }
        if (!keepType.equals(mergeType)) {
            return ApiResponses.invalidRequest("keepStatementId and mergeStatementId are not of the same type");
        }
        // samePlaceholders must accept both descriptions, which keeps each test step's parameters
        // usable after its id is swapped.
        if (!StepDefinitionCatalog.samePlaceholders(keepDescription, mergeDescription)) {
            return ApiResponses.invalidRequest(
                    "keepStatementId and mergeStatementId do not have a compatible parameter shape");
        }

        // Each object node in the merge statement's XML is handled as a test and read through its
        // id and name attributes.
        String mergeStatementXml = ServiceLocator.getSelectEngine().getStatementXmlById("" + mergeId);
        Document doc = CXmlDocumentFactory.createXMLDoc(mergeStatementXml);
        NodeList nodeList = CXmlDocumentFactory.getNodeList(doc, "object");

        int nbTestsUpdated = 0;
        StringBuffer skipped = new StringBuffer();
        int nbSkipped = 0;
        StringBuffer error = new StringBuffer();
        int nbErrors = 0;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node testNode = nodeList.item(i);
            String testId = testNode.getAttributes().getNamedItem("id").getNodeValue();
            String testName = testNode.getAttributes().getNamedItem("name").getNodeValue();

            // A test with a non-zero usage count is never edited; it only blocks the final delete.
            if (ServiceLocator.getSelectEngine().countUsages(testId) != 0) {
                // left untouched and reported as skipped
                skipped.append(nbSkipped > 0 ? "," : "")
                        .append("{\"id\":").append(testId)
                        .append(", \"name\":\"").append(CTextUtils.escapeJsonValue(testName)).append("\"}");
                nbSkipped++;
            } else {
                try {
                    // The form is fetched with third argument "0", rewritten in memory, and saved
                    // only when replaceStatementIdInForm returns a form. A null return means
                    // nothing was replaced, and such a test counts as neither updated nor failed.
                    String form = TestApiHandler.getFrozenTests(session, testId, "0");
                    String updatedForm = replaceStatementIdInForm(form, mergeId, keepId);
                    if (updatedForm != null) {
                        String updateResult = TestApiHandler.updateTest(
                                session, Integer.parseInt(testId), updatedForm);
                        // A save whose response is not a success puts the test under errorTests,
                        // and the loop moves on to the next test.
                        if (!ApiResponses.isSuccess(updateResult)) {
                            error.append(nbErrors > 0 ? "," : "")
                                    .append("{\"id\":").append(testId)
                                    .append(", \"name\":\"").append(CTextUtils.escapeJsonValue(testName)).append("\"}");
                            nbErrors++;
                        } else {
                            nbTestsUpdated++;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as form text that is not JSON, is traced and the test is
                    // listed as an error instead of stopping the merge.
                    CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt agnt]  ",
                            "couldn't repoint test " + testId + " from statement " + mergeId + " to " + keepId + ": " + e);
                    error.append(nbErrors > 0 ? "," : "")
                            .append("{\"id\":").append(testId)
                            .append(", \"name\":\"").append(CTextUtils.escapeJsonValue(testName)).append("\"}");
                    nbErrors++;
                }
            }
        }

        boolean mergeStatementRemoved = false;
        // The merge statement is deleted only when no test was skipped or failed. Example: three
        // tests with one skipped give merged false, and nbTestsUpdated 2 if the other two were
        // saved.
        if (nbSkipped == 0 && nbErrors == 0) {
            Vector statementIds = new Vector();
            statementIds.add("" + mergeId);
            int rc = ServiceLocator.getSqlDeleteQueries().deleteStatements(statementIds);
            // A delete return code of zero or more counts as removed.
            mergeStatementRemoved = rc >= 0;
        }

        // result is success even when tests were skipped or failed; callers must read merged and
        // the two lists.
        return new StringBuilder()
                .append("{\"result\":\"success\", \"keepId\":").append(keepId)
                .append(", \"mergeId\":").append(mergeId)
                .append(", \"merged\":").append(mergeStatementRemoved)
                .append(", \"nbTestsUpdated\":").append(nbTestsUpdated)
                .append(", \"skippedTests\":[").append(skipped)
                .append("], \"errorTests\":[").append(error)
                .append("]}")
                .toString();
    }

    /**
     * Replaces every statement referencing {@code oldStatementId} with
     * {@code newStatementId} in the JSON value of form item 31.
     * Returns the updated JSON export, or null when nothing was replaced.
     */
    private static String replaceStatementIdInForm(String form, int oldStatementId, int newStatementId) {
        // Text that is not JSON throws JSONException here; mergeStatements catches it and lists
        // the test as an error.
        JSONObject exportObj = new JSONObject(form);
        JSONArray formItemArray = exportObj.getJSONObject("form").getJSONArray("formItem");
        for (int i = 0; i < formItemArray.length(); i++) {
            JSONObject formItem = formItemArray.getJSONObject(i);
            // Items without an id get -1 and are passed over. Only the first item with id 31 is
            // handled, because every path inside the loop after this point returns.
            if (formItem.optInt("id", -1) != 31) {
                continue;
            }
            String ftValue = formItem.optString("value", null);
            // A missing or blank value leaves nothing to rewrite, so null is returned, as when no
            // statement matched.
            if (ftValue == null || ftValue.trim().length() == 0) {
                return null;
            }
            JSONObject ftJson = new JSONObject(ftValue);
            if (!replaceStatementIdInFeatures(ftJson, oldStatementId, newStatementId)) {
                return null;
            }
            // The value is JSON text nested inside the form, so the edited object is written back
            // as a string before the whole export is serialized.
            formItem.put("value", ftJson.toString());
            return exportObj.toString();
        }
        return null;
    }

    /**
     * Walks Features, then Scenarios, then statements, skipping any level that is absent, and
     * rewrites every matching id in place. Returns true if at least one statement matched; a
     * missing Features array gives false.
     */
    private static boolean replaceStatementIdInFeatures(JSONObject ftJson, int oldStatementId, int newStatementId) {
        boolean replaced = false;
        JSONArray features = ftJson.optJSONArray("Features");
        if (features == null) {
            return false;
        }
        for (int f = 0; f < features.length(); f++) {
            JSONArray scenarios = features.getJSONObject(f).optJSONArray("Scenarios");
            if (scenarios == null) {
                continue;
            }
            for (int s = 0; s < scenarios.length(); s++) {
                JSONArray statements = scenarios.getJSONObject(s).optJSONArray("statements");
                if (statements == null) {
                    continue;
                }
                for (int st = 0; st < statements.length(); st++) {
                    JSONObject statement = statements.getJSONObject(st);
                    try {
                        // org.json getInt accepts a number or a numeric string, so both 12 and
                        // "12" match old id 12. The new id is written as a string, e.g. id 12
                        // merged into 5 becomes "5".
                        if (statement.getInt("id") == oldStatementId) {
                            statement.put("id", "" + newStatementId);
                            replaced = true;
                        }
                    } catch (JSONException ex) {
                        // missing or non-numeric id, leave the statement untouched
                    }
                }
            }
        }
        return replaced;
    }
}
