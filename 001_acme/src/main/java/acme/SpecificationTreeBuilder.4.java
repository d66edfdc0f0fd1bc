/*
 * Computes three weighted coverage ratios for one SUT. It walks, for each connector index, from
 * the SUT to its linked requirements and then either to specifications and their tests or straight
 * to tests, using only revisions and links matching the session's timetag_id. computeSutCoverage
 * first fills per-connector lookup maps from SQL queries and the requirement tree JSON, then gives
 * each test a score. It then rolls the scores upward one level at a time as pairs of maps, an
 * integer total weight and a double weighted covered sum per id. Each pass reads maps built by the
 * pass before it, so their order must be kept.
 */
package acme;
import com.zenrano.xapiserver.RequirementApi;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CSutCoverageDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;


/**
 * Only computeSutCoverage is defined here. queryMap and the trace helpers it calls come from
 * elsewhere in the type.
 */
public class SpecificationTreeBuilder implements IQueryProvider, IDisplayManager, ICoverageQueries, ICampaignQueries, IConstants, IConstantsResults {

    private int treeDepth;
    private int limit;

    /**
     * Returns (N1, N2, N3). N1 is the ratio over requirement priority weights. N2 is the ratio
     * over specification weights, or over test weights when specifications are not in the
     * lifecycle. N3 is the test-level ratio, and it stays 0 when specifications are off. A
     * non-numeric sutId throws NumberFormatException before any query runs.
     */
    public CSutCoverageDescriptor computeSutCoverage(HttpSession session, String sutId) {
        HashMap hashMapRequirements[] = null;
        HashMap hashMapC[] = null;
        HashMap hashMapSpecifications[] = null;
        HashMap hashMapC0[] = null;
        HashMap hashMapCspec[] = null;
        HashMap hashMapTests[] = null;
        HashMap hashMapC1 = null;
        HashMap hashMapW2 = null;
        HashMap hashMapX2 = null;
        HashMap hashMapY3[] = null;
        HashMap hashMapZ3[] = null;
        HashMap hashMapW3[] = null;
        HashMap hashMapX3[] = null;
        HashMap hashMapY4 = null;
        HashMap hashMapZ4 = null;
        HashMap hashMapW4 = null;
        HashMap hashMapX4 = null;
        HashMap hashMapU4 = null;
        HashMap hashMapV4 = null;

        int nb1 = 0;
        double nb2 = 0;

        int i;
        String sqlQuery;
        Vector requirementIds;
        ArrayList<Integer> linkedRequirementIds;
        ArrayList<Integer> specificationIds;
        ArrayList<Integer> testIds;
        HashMap hashMapSUT;
        String jsonRequirements;
        RequirementDescriptor hashMapEntry;
        SpecificationDescriptor specificationEntry;
        CIdArrayDescriptor idArrayEntry;
        TestDescriptor testEntry;
        SutDescriptor sutEntry;

        CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "[" + session.getId() + "] calling getSutN1N2N3_API(session, " + sutId + ")...");

        // Parsed once and put into every query as a number, so only digits reach the SQL text.
        int sutIdNumber = Integer.parseInt(sutId);

        sqlQuery =
                "SELECT table_sut.sut_id, sut_name, sut_version, coverage, locked "
                        + "FROM table_sut, table_sut_data, table_sut_data_tag "
                        + "WHERE table_sut.sut_id=#sut_id# #condition_current_revision_sut# ";
        // Placeholders are filled with replaceAll and replaceFirst, so each placeholder must
        // appear once and its name must match the template exactly.
        sqlQuery = sqlQuery.replaceAll("#condition_current_revision_sut#", SqlConditionBuilder.currentRevisionSutCondition("" + session.getAttribute("timetag_id"))).replaceFirst("#sut_id#", String.valueOf(sutIdNumber));
        // Values are later cast to SutDescriptor, keyed by Integer sut id. The query filters on
        // the requested id, so the loops over this map below only ever see that SUT.
        hashMapSUT = queryMap((short) 1030, sqlQuery);

        // Every per-connector array has nbConnectors slots. A slot stays null when the SUT has no
        // requirement links on that connector, and each later pass checks for that null.
        hashMapC = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapRequirements = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapC0 = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapSpecifications = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapCspec = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapTests = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];

        // Fetched once outside the connector loop and reused for every connector, so the tree is
        // built only one time per call.
        jsonRequirements = RequirementApi.getRequirementsTree2(session, "", "false", "smart", null);

        for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
            CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "================================ index=" + i + " =======================================");
            sqlQuery =
                    "SELECT DISTINCT sut_id, requirement_id "
                            + "FROM table_sut_req, table_sut_req_tag "
                            + "WHERE sut_id=#sut_id# AND conn_index=#conn_index# #condition_current_link_sut_req# "
                            + "ORDER BY requirement_id";
            // The link condition limits the rows to links current for the session's time tag.
            // conn_index keeps each connector's requirement ids separate.
            sqlQuery = sqlQuery.replaceAll("#condition_current_link_sut_req#", SqlConditionBuilder.currentLinkSutReqCondition(session.getAttribute("timetag_id") + "")).replaceFirst("#sut_id#", String.valueOf(sutIdNumber)).replaceFirst("#conn_index#", i + "");
            // Values are CIdArrayDescriptor keyed by the first selected column, here sut_id, with
            // idArray holding the linked requirement ids.
            hashMapC[i] = queryMap((short) 1002, sqlQuery);
            // The key is boxed to Integer, matching the map's keys. Looking it up with a String
            // would never match.
            idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(Integer.parseInt(sutId));
            // With no links on this connector, every other slot i stays null. That includes
            // hashMapC0[i] and hashMapTests[i], and the later passes rely on the nulls to skip the
            // connector.
            if (idArrayEntry != null) {
                requirementIds = new Vector<>(idArrayEntry.idArray);
                // Read later as requirement id to RequirementDescriptor, for just the requirement
                // ids linked on this connector.
                hashMapRequirements[i] = requirementsFromJson(session, i, jsonRequirements, requirementIds);
                CTraceUtils.trace((short) 3, GlobalSettings2.logLevel, true, "[thread utils  ]  ", "hashMapRequirements = " + hashMapRequirements);

                // In this branch hashMapC0[i] maps a requirement to its specification ids. In the
                // else branch it maps a requirement to its test ids. Every later pass must read it
                // by the same switch.
                if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                    sqlQuery =
                            "SELECT DISTINCT requirement_id, specification_id "
                                    + "FROM table_req_spec, table_req_spec_tag "
                                    + "WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# "
                                    + "ORDER BY requirement_id, specification_id";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_link_req_spec#", SqlConditionBuilder.currentLinkReqSpecCondition(session.getAttribute("timetag_id") + "")).replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, requirementIds, "requirement_id", false)).replaceFirst("#conn_index#", i + "");
                    // One CIdArrayDescriptor per requirement_id, listing that requirement's
                    // specification ids on this connector.
                    hashMapC0[i] = queryMap((short) 1002, sqlQuery);

                    // distinct specifications linked to the requirements
                    Vector allSpecificationsIds = new Vector();
                    // Merges the specification lists of all requirements, dropping duplicates and
                    // keeping first-seen order. For example, [3,5] and [5,7] give [3,5,7].
                    for (Iterator idxEntry = hashMapC0[i].values().iterator(); idxEntry.hasNext(); ) {
                        for (int specificationId : (ArrayList<Integer>) ((CIdArrayDescriptor) idxEntry.next()).idArray) {
                            if (!allSpecificationsIds.contains(specificationId))
                                allSpecificationsIds.add(specificationId);
                        }
                    }

                    sqlQuery =
                            "SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest "
                                    + "FROM table_spec, table_spec_data, table_spec_data_tag "
                                    + "WHERE #specification_ids# #condition_current_revision_spec#";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_revision_spec#", SqlConditionBuilder.currentRevisionSpecCondition(session.getAttribute("timetag_id") + "")).replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, allSpecificationsIds, "table_spec.specification_id", false));
                    // Values are read later as SpecificationDescriptor keyed by specification id,
                    // giving priority, status and coverage.
                    hashMapSpecifications[i] = queryMap((short) 1033, sqlQuery);

                    sqlQuery =
                            "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag "
                                    + "WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_link_spec_test#", SqlConditionBuilder.currentLinkSpecTestCondition(session.getAttribute("timetag_id") + "")).replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, allSpecificationsIds, "specification_id", false));
                    // Specification to test links. This query has no conn_index filter, so the
                    // tests come only through the specification ids.
                    hashMapCspec[i] = queryMap((short) 1002, sqlQuery);

                    // distinct tests linked to the specifications
                    Vector allTestsIds = new Vector();
                    // Same de-duplication as above, applied to the test ids reached through
                    // specifications.
                    for (Iterator idxEntry = hashMapCspec[i].values().iterator(); idxEntry.hasNext(); ) {
                        for (int testId : (ArrayList<Integer>) ((CIdArrayDescriptor) idxEntry.next()).idArray) {
                            if (!allTestsIds.contains(testId))
                                allTestsIds.add(testId);
                        }
                    }

                    sqlQuery =
                            "SELECT tt.test_id, test_name,"
                                    + "   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), "
                                    + "test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag "
                                    + "WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND "
                                    + "#test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#";
                    // Only the test data tagged with the session's timetag_id is kept. The inner
                    // COUNT(*) adds each test's number of cases to the row.
                    sqlQuery = sqlQuery.replaceAll("#current_timetag_id#", session.getAttribute("timetag_id") + "").replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, allTestsIds, "tt.test_id", false));
                    // Values are read later as TestDescriptor keyed by test id, supplying
                    // priority, status and executability.
                    hashMapTests[i] = queryMap((short) 1071, sqlQuery);
                } else {
                    sqlQuery =
                            "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag "
                                    + "WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test#"
                                    + " ORDER BY requirement_id, test_id";
                    sqlQuery = sqlQuery.replaceAll("#condition_current_link_req_test#", SqlConditionBuilder.currentLinkReqTestCondition(session.getAttribute("timetag_id") + "")).replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, requirementIds, "requirement_id", false)).replaceFirst("#conn_index#", i + "");
                    // Requirements link directly to tests here, filtered by connector and time
                    // tag.
                    hashMapC0[i] = queryMap((short) 1002, sqlQuery);

                    // distinct tests linked to the requirements
                    Vector allTestsIds = new Vector();
                    // Merges the test lists of all requirements on this connector, dropping
                    // duplicates.
                    for (Iterator idxEntry = hashMapC0[i].values().iterator(); idxEntry.hasNext(); ) {
                        for (int testId : (ArrayList<Integer>) ((CIdArrayDescriptor) idxEntry.next()).idArray) {
                            if (!allTestsIds.contains(testId))
                                allTestsIds.add(testId);
                        }
                    }

                    sqlQuery =
                            "SELECT tt.test_id, test_name,"
                                    + "   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), "
                                    + "test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag "
                                    + "WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND "
                                    + "#test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#";
                    sqlQuery = sqlQuery.replaceAll("#current_timetag_id#", session.getAttribute("timetag_id") + "").replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(GlobalSettings2.databaseType, allTestsIds, "tt.test_id", false));
                    hashMapTests[i] = queryMap((short) 1071, sqlQuery);
                }
            }
        }
        // The roll-up maps are shared across connectors. Because of that, the first connector that
        // yields a test or specification fixes its score, and later connectors reuse it.
        hashMapC1 = new HashMap();
        hashMapW2 = new HashMap();
        hashMapX2 = new HashMap();
        hashMapY4 = new HashMap();
        hashMapZ4 = new HashMap();
        hashMapW4 = new HashMap();
        hashMapX4 = new HashMap();
        hashMapU4 = new HashMap();
        hashMapV4 = new HashMap();
        hashMapY3 = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapZ3 = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapW3 = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        hashMapX3 = new HashMap[GlobalSettings2.requirementPropsAlt.nbConnectors];
        // Gives each test a score, where 100 means fully counted. With status and executability
        // on, the score is the rounded mean of the two weights. For example, weights 100 and 50
        // give 75.
        for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
            if (hashMapTests[i] != null) {
                for (Iterator idxEntry = hashMapTests[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) idxEntry.next();
                    // A test linked through several connectors is scored once. Its first connector
                    // wins.
                    if (hashMapC1.containsKey(entry.getKey()) == false) {
                        testEntry = (TestDescriptor) entry.getValue();
                        if (GlobalSettings2.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                            hashMapC1.put((Integer) entry.getKey(), Math.round((CoverageMath.statusWeight(testEntry.status) + CoverageMath.executabilityWeight(testEntry.executability)) / 2));
                        } else {
                            // With status and executability coverage off, every test counts in
                            // full.
                            hashMapC1.put((Integer) entry.getKey(), 100);
                        }
                    }
                }
            }
        }

        traceIntegerMap("hashMapC1", hashMapC1);

        // Specification-lifecycle roll-up. Tests feed specifications (W2/X2), specifications feed
        // requirements (Y3/Z3 and W3/X3), and these feed the SUT (W4/X4 and U4/V4).
        if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                if (hashMapSpecifications[i] != null) {
                    for (Iterator idxEntry = hashMapSpecifications[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        // hashMapW2 and hashMapX2 always gain keys together, so one check would
                        // do. Both keep the first connector's totals for a specification.
                        if (hashMapW2.containsKey(entry.getKey()) == false && hashMapX2.containsKey(entry.getKey()) == false) {
                            specificationEntry = (SpecificationDescriptor) entry.getValue();
                            idArrayEntry = (CIdArrayDescriptor) hashMapCspec[i].get(entry.getKey());
                            // A specification with no linked tests gets no W2/X2 entry. Later
                            // lookups of it then throw, and those are swallowed, so its weight and
                            // covered sum are left out.
                            if (idArrayEntry == null)
                                continue;
                            testIds = (ArrayList<Integer>) idArrayEntry.idArray;
                            nb1 = 0;
                            nb2 = 0;
                            for (int testId : testIds) {
                                // With test status off, each linked test adds the specification's
                                // own priority weight, and spec.coverage scaled by 1/100. With it
                                // on, each test adds its own priority weight, scaled by both
                                // coverage and test score over 10000.
                                if (!GlobalSettings2.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                                    nb1 += ScoreCalculator.getPriorityWeight(specificationEntry.priority);
                                    nb2 += ((double) specificationEntry.coverage) * ScoreCalculator.getPriorityWeight(specificationEntry.priority) / 100.0;
                                } else {
                                    testEntry = (TestDescriptor) hashMapTests[i].get(testId);
                                    if (testEntry != null) {
                                        nb1 += CoverageMath.priorityWeight(testEntry.priority);
                                        // Example: coverage 80 with two tests of weight 3 and
                                        // scores 100 and 50 gives nb1=6 and nb2=2.4+1.2=3.6, a
                                        // ratio of 0.6. Tests missing from hashMapTests[i] add
                                        // nothing.
                                        nb2 += ((double) specificationEntry.coverage) * CoverageMath.priorityWeight(testEntry.priority) * ((int) hashMapC1.get(testId)) / 10000.0;
                                    }
                                }
                            }
                            // Per specification, the total weight goes to W2 and the weighted
                            // covered sum to X2. X2/W2 is that specification's coverage ratio.
                            hashMapW2.put((Integer) entry.getKey(), nb1);
                            hashMapX2.put((Integer) entry.getKey(), nb2);
                        }
                    }
                }
            }

            traceIntegerMap("hashMapW2", hashMapW2);
            traceDoubleMap("hashMapX2", hashMapX2);

            // Per connector, Y3 holds a requirement's total weight over its specifications and Z3
            // its covered sum. Z3/Y3 is the requirement's own coverage ratio, used as a factor in
            // the next two passes.
            for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                hashMapY3[i] = new HashMap();
                hashMapZ3[i] = new HashMap();
                if (hashMapRequirements[i] != null) {
                    for (Iterator idxEntry = hashMapRequirements[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        hashMapEntry = (RequirementDescriptor) entry.getValue();
                        if (hashMapEntry == null)
                            continue;
                        // hashMapC0[i] is non-null here, since it was set in the same branch as
                        // hashMapRequirements[i]. A requirement with no specification links is
                        // skipped, so it gets no Y3/Z3 entry.
                        idArrayEntry = (CIdArrayDescriptor) hashMapC0[i].get(entry.getKey());
                        if (idArrayEntry == null)
                            continue;
                        specificationIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        nb1 = 0;
                        nb2 = 0;
                        for (int specId : specificationIds) {
                            // With specification status off, each linked specification adds the
                            // requirement's priority weight. With it on, each adds its own
                            // priority weight, and its status percent scales the covered part.
                            if (!GlobalSettings2.applicationPropsAlt.isCoverageSpecificationStatusEnabled()) {
                                nb1 += RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority);
                                nb2 += ((double) hashMapEntry.coverage) * RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority) / 100.0;
                            } else {
                                specificationEntry = (SpecificationDescriptor) hashMapSpecifications[i].get(specId);
                                if (specificationEntry != null) {
                                    nb1 += ScoreCalculator.getPriorityWeight(specificationEntry.priority);
                                    // Example: requirement coverage 100 with specifications of
                                    // weight 2 at status 100 and weight 2 at status 50 gives nb1=4
                                    // and nb2=2+1=3, a ratio of 0.75.
                                    nb2 += ((double) hashMapEntry.coverage) * ScoreCalculator.getPriorityWeight(specificationEntry.priority) * ScoreCalculator.getStatusCoveragePercent(specificationEntry.status) / 10000.0;
                                }
                            }
                        }
                        hashMapY3[i].put((Integer) entry.getKey(), nb1);
                        hashMapZ3[i].put((Integer) entry.getKey(), nb2);
                    }
                }

                traceIntegerMap("hashMapY3[" + i + "]", hashMapY3[i]);
                traceDoubleMap("hashMapZ3[" + i + "]", hashMapZ3[i]);
            }

            // Test-level totals per requirement. W3 sums the W2 weights of the requirement's
            // specifications. X3 sums each specification's X2 covered sum, scaled by the
            // requirement's Z3/Y3 ratio.
            for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                hashMapW3[i] = new HashMap();
                hashMapX3[i] = new HashMap();
                if (hashMapRequirements[i] != null) {
                    for (Iterator idxEntry = hashMapRequirements[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        hashMapEntry = (RequirementDescriptor) entry.getValue();

                        if (hashMapEntry == null)
                            continue;

                        int requirementId = (int) entry.getKey();

                        idArrayEntry = (CIdArrayDescriptor) hashMapC0[i].get(requirementId);
                        if (idArrayEntry == null)
                            continue;

                        specificationIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        nb1 = 0;
                        nb2 = 0;
                        for (int specId : specificationIds) {
                            try {
                                // A missing W2 or X2 entry makes the unboxing throw, and the catch
                                // then skips that specification. If the weight was already added
                                // when nb2 throws, only the covered part is lost.
                                nb1 += (int) hashMapW2.get(specId);
                                // Example: Z3/Y3 = 0.75 and X2 = 3.6 add 2.7. If Y3 is 0, the
                                // double division gives NaN rather than an exception, and the NaN
                                // spreads up to the final reset.
                                nb2 += ((double) hashMapZ3[i].get(requirementId)) / (int) hashMapY3[i].get(requirementId) * (double) hashMapX2.get(specId);
                            } catch (Exception e) {
                            }
                        }

                        // Every requirement that reaches this point gets an entry, even when all
                        // its specifications were skipped and both totals are 0.
                        hashMapW3[i].put((Integer) entry.getKey(), nb1);
                        hashMapX3[i].put((Integer) entry.getKey(), nb2);
                    }
                }

                traceIntegerMap("hashMapW3[" + i + "]", hashMapW3[i]);
                traceDoubleMap("hashMapX3[" + i + "]", hashMapX3[i]);
            }
        } else {
            // Without specifications, W3/X3 come straight from the requirement's tests. The
            // formulas match the specification pass, using the requirement's coverage and priority
            // in place of the specification's.
            for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                hashMapW3[i] = new HashMap();
                hashMapX3[i] = new HashMap();
                if (hashMapRequirements[i] != null) {
                    for (Iterator idxEntry = hashMapRequirements[i].entrySet().iterator(); idxEntry.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) idxEntry.next();
                        hashMapEntry = (RequirementDescriptor) entry.getValue();

                        if (hashMapEntry == null)
                            continue;

                        int requirementId = (int) entry.getKey();

                        idArrayEntry = (CIdArrayDescriptor) hashMapC0[i].get(requirementId);
                        if (idArrayEntry == null)
                            continue;

                        testIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        nb1 = 0;
                        nb2 = 0;
                        // With test status off, each test adds the requirement's priority weight.
                        // With it on, each test adds its own priority weight, and the test score
                        // from hashMapC1 scales the covered part.
                        for (int testId : testIds) {
                            if (!GlobalSettings2.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                                nb1 += RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority);
                                nb2 += ((double) hashMapEntry.coverage) * RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority) / 100.0;
                            } else {
                                testEntry = (TestDescriptor) hashMapTests[i].get(testId);
                                if (testEntry != null) {
                                    nb1 += CoverageMath.priorityWeight(testEntry.priority);
                                    // Example: coverage 90 with one test of weight 2 and score 50
                                    // gives nb1=2 and nb2=0.9, a ratio of 0.45.
                                    nb2 += ((double) hashMapEntry.coverage) * CoverageMath.priorityWeight(testEntry.priority) * ((int) hashMapC1.get(testId)) / 10000.0;
                                }
                            }
                        }

                        hashMapW3[i].put((Integer) entry.getKey(), nb1);
                        hashMapX3[i].put((Integer) entry.getKey(), nb2);
                    }
                }

                traceIntegerMap("hashMapW3[" + i + "]", hashMapW3[i]);
                traceDoubleMap("hashMapX3[" + i + "]", hashMapX3[i]);
            }
        }

        // SUT level from requirement weights. Y4 is the total weight and Z4 the covered sum, so
        // Z4/Y4 becomes N1.
        for (Iterator idxEntry = hashMapSUT.entrySet().iterator(); idxEntry.hasNext(); ) {
            Map.Entry entry = (Map.Entry) idxEntry.next();
            sutEntry = (SutDescriptor) entry.getValue();
            if (sutEntry == null)
                continue;
            nb1 = 0;
            nb2 = 0;
            // Runs over every connector, but a connector with no links for this SUT is skipped
            // without touching the totals.
            for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(entry.getKey());
                if (idArrayEntry == null)
                    continue;
                linkedRequirementIds = (ArrayList<Integer>) idArrayEntry.idArray;
                if (!GlobalSettings2.applicationPropsAlt.isCoverageRequirementStatusEnabled()) {
                    // With requirement status off, the totals are set to 1 and coverage/100
                    // instead of summed. The loop then stops at the first connector that has
                    // links. For example, coverage 90 gives N1 = 0.9.
                    nb1 = 1;
                    nb2 = sutEntry.coverage / 100.0;
                    break;
                }
                for (int requirementId : linkedRequirementIds) {
                    hashMapEntry = (RequirementDescriptor) hashMapRequirements[i].get(requirementId);
                    if (hashMapEntry != null) {
                        nb1 += RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority);
                        // Example: coverage 90 with requirements of weight 2 at status 100 and
                        // weight 1 at status 50 gives nb1=3 and nb2=1.8+0.45=2.25, so N1=0.75.
                        nb2 += ((double) sutEntry.coverage) * RequirementFormatter.getPriorityCoverageWeight(hashMapEntry.priority) * RequirementFormatter.getStatusCoveragePercent(hashMapEntry.status) / 10000.0;
                    }
                }
            }
            // Stored even when the totals are 0. N1 then becomes 0/0, which is NaN and is reset to
            // 0 below.
            hashMapY4.put((Integer) entry.getKey(), nb1);
            hashMapZ4.put((Integer) entry.getKey(), nb2);
        }

        traceIntegerMap("hashMapY4", hashMapY4);
        traceDoubleMap("hashMapZ4", hashMapZ4);

        // Specification level for the SUT. W4 sums the requirements' Y3 weights. X4 sums their Z3
        // covered sums, scaled by the SUT ratio Z4/Y4.
        if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            for (Iterator idxEntry = hashMapSUT.entrySet().iterator(); idxEntry.hasNext(); ) {
                Map.Entry entry = (Map.Entry) idxEntry.next();
                nb1 = 0;
                nb2 = 0;
                for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                    idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(entry.getKey());
                    if (idArrayEntry != null) {
                        linkedRequirementIds = (ArrayList<Integer>) idArrayEntry.idArray;
                        for (int requirementId : linkedRequirementIds) {
                            try {
                                nb1 += (int) hashMapY3[i].get(requirementId);
                                // Example: SUT ratio 0.75 with a requirement of Y3=4 and Z3=3 adds
                                // 4 and 2.25. A requirement missing from Y3 throws here and is
                                // skipped.
                                nb2 += ((double) hashMapZ4.get(entry.getKey())) / (int) hashMapY4.get(entry.getKey()) * (double) hashMapZ3[i].get(requirementId);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                hashMapW4.put((Integer) entry.getKey(), nb1);
                hashMapX4.put((Integer) entry.getKey(), nb2);
            }

            traceIntegerMap("hashMapW4", hashMapW4);
            traceDoubleMap("hashMapX4", hashMapX4);
        }

        // Test level for the SUT. U4 sums the requirements' W3 weights, and V4 sums their X3
        // covered sums scaled by the ratio of the level just above.
        for (Iterator idxEntry = hashMapSUT.entrySet().iterator(); idxEntry.hasNext(); ) {
            Map.Entry entry = (Map.Entry) idxEntry.next();
            nb1 = 0;
            nb2 = 0;
            for (i = 0; i < GlobalSettings2.requirementPropsAlt.nbConnectors; i++) {
                idArrayEntry = (CIdArrayDescriptor) hashMapC[i].get(entry.getKey());
                if (idArrayEntry != null) {
                    linkedRequirementIds = (ArrayList<Integer>) idArrayEntry.idArray;
                    for (int requirementId : linkedRequirementIds) {
                        try {
                            nb1 += (int) hashMapW3[i].get(requirementId);
                            if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                                // With specifications on, the scaling ratio is the
                                // specification-level X4/W4, so each level carries the coverage of
                                // every level above it.
                                nb2 += ((double) hashMapX4.get(entry.getKey())) / (int) hashMapW4.get(entry.getKey()) * (double) hashMapX3[i].get(requirementId);
                            } else {
                                // Without specifications, the test level is scaled straight by the
                                // requirement-level ratio Z4/Y4.
                                nb2 += ((double) hashMapZ4.get(entry.getKey())) / (int) hashMapY4.get(entry.getKey()) * (double) hashMapX3[i].get(requirementId);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // U4/V4 becomes N3 with specifications on, or N2 without them.
            hashMapU4.put((Integer) entry.getKey(), nb1);
            hashMapV4.put((Integer) entry.getKey(), nb2);
        }

        traceIntegerMap("hashMapU4", hashMapU4);
        traceDoubleMap("hashMapV4", hashMapV4);

        // each level's coverage is its weighted sum divided by its total weight
        int sutId1 = Integer.parseInt(sutId);
        // Each ratio starts at 0 and stays 0 when a lookup is missing or unboxing throws, since
        // each division has its own catch.
        double N1 = 0, N2 = 0, N3 = 0;
        try {
            // Dividing a double by an int weight never throws here. A zero weight gives NaN or
            // Infinity, and only NaN is reset below.
            N1 = ((double) hashMapZ4.get(sutId1)) / (int) hashMapY4.get(sutId1);
        } catch (Exception e) {
        }
        // The two modes fill different slots. Specifications on gives N2 = specification level and
        // N3 = test level. Specifications off gives N2 = test level and leaves N3 at 0.
        if (GlobalSettings2.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
            try {
                N2 = ((double) hashMapX4.get(sutId1)) / (int) hashMapW4.get(sutId1);
            } catch (Exception e) {
            }
            try {
                N3 = ((double) hashMapV4.get(sutId1)) / (int) hashMapU4.get(sutId1);
            } catch (Exception e) {
            }
        } else {
            // Same V4/U4 ratio as the N3 above, but returned as N2 when there is no specification
            // level.
            try {
                N2 = ((double) hashMapV4.get(sutId1)) / (int) hashMapU4.get(sutId1);
            } catch (Exception e) {
            }
        }

        // NaN comes from a level with both totals 0, or from a NaN carried up from a lower level.
        // It is reported as 0 coverage.
        if (Double.isNaN(N1)) N1 = 0;
        if (Double.isNaN(N2)) N2 = 0;
        if (Double.isNaN(N3)) N3 = 0;

        // Written straight to standard error, not through CTraceUtils, so it appears whatever
        // GlobalSettings2.logLevel is set to.
        System.err.println(" - - - - " + "N1=" + N1 + "    N2=" + N2 + "    N3=" + N3);

        // The ratios are fractions, where 1.0 means fully covered, not percentages.
        return (new CSutCoverageDescriptor(N1, N2, N3));
    }

}
