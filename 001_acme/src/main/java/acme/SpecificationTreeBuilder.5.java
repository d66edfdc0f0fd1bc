/*
 * Computes three coverage ratios for one system under test (SUT) by following, for each
 * requirement connector, the chain from the SUT to its linked requirements, optionally to
 * specifications, and then to tests. computeSutCoverage first loads every level of that chain into
 * per-connector maps with SQL queries. It then rolls coverage upward: each test gets a score, and
 * each parent gets a weight total and a weighted-coverage total. A parent's own ratio scales the
 * totals of its children. All the maps are local and each pass reads maps filled by earlier
 * passes, so the passes must keep their order. Application settings decide whether specifications
 * sit between requirements and tests, and whether statuses feed the weights.
 */
package acme;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CDescriptor;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CSutCoverageDescriptor;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SpecificationTreeBuilder implements PresetValues, ReportExportable, ReportQueries, ShortSamples, IConstants, IConstantsResults {
  private int treeDepth;

  private int limit;

  /**
   * Returns N1, N2 and N3 for the SUT whose numeric id is sutId; a non-numeric id throws
   * NumberFormatException at the first query, before any coverage is computed. Each ratio is a
   * weighted-coverage total divided by a weight total at SUT level. A missing entry leaves that
   * ratio at 0, and NaN is reset to 0 at the end. With specifications in the lifecycle, N1, N2 and
   * N3 come from the requirement, specification and test levels; without them N3 stays 0.
   */
  public CSutCoverageDescriptor computeSutCoverage(String sutId) {
    // Emitted at trace level 3, filtered against the configured log level.
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "[-] calling getSutN1N2N3_API(" + sutId + ")...");
    // Loads only the requested SUT at the revision chosen by the timetag condition, so every later
    // SUT loop runs over at most this one entry, keyed by SUT id with SutDescriptor values.
    HashMap hashMapSuts = queryMap((short) 1030,
        "SELECT table_sut.sut_id, sut_name, sut_version, coverage, locked FROM table_sut, table_sut_data, table_sut_data_tag WHERE table_sut.sut_id=#sut_id# #condition_current_revision_sut# "
        .replaceAll("#condition_current_revision_sut#", SqlEscaper.currentRevisionSutCondition("10"))
        .replaceFirst("#sut_id#", "" + Integer.parseInt(sutId)));

    // One slot per connector. Requirement, link, specification and test slots stay null for a
    // connector where the SUT has no requirement links, and later passes check for that before
    // reading them.
    HashMap[] arrayOfHashMapSutLinks = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapRequirements = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapReqLinks = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapSpecifications = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapSpecLinks = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapTests = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    CCalendarUtils.getCurrentTimeMillis();

    // Fetched once and shared by every connector's requirement load.
    String currentTimetagSql = ServiceLocator.getSpecificationTreeBuilder().getCurrentTimetagSql();
    for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
    	CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "================================ index=" + i
          + " =======================================");
      // Maps the SUT id to the requirement ids linked on connector i; only the requested SUT can
      // appear as a key. This slot is always assigned, unlike the others.
      arrayOfHashMapSutLinks[i] = queryMap((short) 1002,
          "SELECT DISTINCT sut_id, requirement_id FROM table_sut_req, table_sut_req_tag WHERE sut_id=#sut_id# AND conn_index=#conn_index# #condition_current_link_sut_req# ORDER BY requirement_id"
          .replaceAll("#condition_current_link_sut_req#", SqlEscaper.currentLinkSutReqCondition("10"))
          .replaceFirst("#sut_id#", "" + Integer.parseInt(sutId)).replaceFirst("#conn_index#", "" + i));
      // No entry means the SUT has no requirements on this connector, so every other slot for i
      // stays null and the connector adds nothing to any total.
      CIdArrayDescriptor iadSut = (CIdArrayDescriptor) arrayOfHashMapSutLinks[i].get(Integer.parseInt(sutId));
      if (iadSut != null) {
        Vector currentVectorRequirementId = new Vector(iadSut.idArray);
        // Only the linked requirement ids are loaded, using the shared timetag SQL.
        arrayOfHashMapRequirements[i] = requirementsFromJson(null, i,
            currentTimetagSql, currentVectorRequirementId);

        CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "hashMapRequirements = "
            + arrayOfHashMapRequirements[i]);
        // Reads the requirement/specification links
        if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
          // Maps each requirement id to its linked specification ids on this connector.
          arrayOfHashMapReqLinks[i] = queryMap((short) 1002,
              "SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
              .replaceAll("#condition_current_link_req_spec#", SqlEscaper.getCurrentSpecificationLinkCondition("10"))
              .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, currentVectorRequirementId, "requirement_id", false)).replaceFirst("#conn_index#",
                        "" + i));

          // Collect the ids of the specifications linked to the requirements
          Vector currentVectorSpecificationId = new Vector();
          // A specification linked to several requirements is collected once, so the specification
          // and link queries list each id a single time; the Vector keeps first-seen order.
          for (Iterator jt = arrayOfHashMapReqLinks[i].values().iterator(); jt.hasNext();) {
            for (Iterator kt = ((CIdArrayDescriptor) jt.next()).idArray.iterator(); kt.hasNext();) {
              int currentId = ((Integer) kt.next()).intValue();
              if (!currentVectorSpecificationId.contains(currentId)) {
                currentVectorSpecificationId.add(currentId);
              }
            }
          }
          // Maps each specification id to the descriptor read later as SpecificationDescriptor, at
          // its current revision.
          arrayOfHashMapSpecifications[i] = queryMap((short) 1033,
              "SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE #specification_ids# #condition_current_revision_spec#"
              .replaceAll("#condition_current_revision_spec#", SqlEscaper.specificationRevisionCondition("10"))
              .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(
                  AppContext.databaseType, currentVectorSpecificationId, "table_spec.specification_id", false)));

          // This query has no conn_index filter; the collected specification ids alone select the
          // rows.
          arrayOfHashMapSpecLinks[i] = queryMap((short) 1002,
              "SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
              .replaceAll("#condition_current_link_spec_test#", SqlEscaper.currentLinkSpecTestCondition("10"))
              .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, currentVectorSpecificationId, "specification_id", false)));

          Vector currentVectorTestId = new Vector();
          // Same de-duplication for tests reached through several specifications.
          for (Iterator jt = arrayOfHashMapSpecLinks[i].values().iterator(); jt.hasNext();) {
            for (Iterator kt = ((CIdArrayDescriptor) jt.next()).idArray.iterator(); kt.hasNext();) {
              int currentId = ((Integer) kt.next()).intValue();
              if (!currentVectorTestId.contains(currentId)) {
                currentVectorTestId.add(currentId);
              }
            }
          }
          // Maps each test id to the descriptor read later as TestDescriptor; the nested COUNT
          // counts that test's rows in table_case.
          arrayOfHashMapTests[i] = queryMap((short) 1071,
              "SELECT tt.test_id, test_name,   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
              .replaceAll("#current_timetag_id#", "10").replaceFirst("#test_ids#",
                  CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, currentVectorTestId, "tt.test_id", false)));
        }
        else {
          // Without specifications, requirements link straight to tests, so this slot holds
          // requirement-to-test ids and the specification slots stay null.
          arrayOfHashMapReqLinks[i] = queryMap((short) 1002,
              "SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
              .replaceAll("#condition_current_link_req_test#", SqlEscaper.getCurrentTestLinkCondition("10"))
              .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, currentVectorRequirementId, "requirement_id", false)).replaceFirst("#conn_index#",
                  "" + i));

          Vector currentVectorTestId = new Vector();
          // A test linked to several requirements is collected once.
          for (Iterator jt = arrayOfHashMapReqLinks[i].values().iterator(); jt.hasNext();) {
            for (Iterator kt = ((CIdArrayDescriptor) jt.next()).idArray.iterator(); kt.hasNext();) {
              int currentId = ((Integer) kt.next()).intValue();
              if (!currentVectorTestId.contains(currentId)) {
                currentVectorTestId.add(currentId);
              }
            }
          }
          arrayOfHashMapTests[i] = queryMap((short) 1071,
              "SELECT tt.test_id, test_name,   (    SELECT COUNT(*)    FROM table_case    WHERE test_id=tt.test_id   ), test_priority, locked, status, executability, test_type_Id FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
              .replaceAll("#current_timetag_id#", "10").replaceFirst("#test_ids#",
                      CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, currentVectorTestId, "tt.test_id", false)));

        }
      }
    }

    // Travel through the tests
    HashMap hm9 = new HashMap();
    // hm11 (labelled W2) holds each specification's weight total and hm13 (labelled X2) its
    // weighted coverage, both keyed by specification id and filled only in specification mode.
    HashMap hm11 = new HashMap();
    HashMap hm13 = new HashMap();

    // Y3 and Z3: per connector, each requirement's weight total and weighted coverage, taken over
    // its linked specifications.
    HashMap[] arrayOfHashMapSpecificationN3InOneConnector = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapRequirementN3InOneConnector = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    // W3 and X3: per connector, each requirement's weight total and weighted coverage at test
    // level, reached through specifications or directly.
    HashMap[] arrayOfHashMapSpecificationN3Local = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    HashMap[] arrayOfHashMapRequirementN3Local = new HashMap[AppContext.requirementPropsAlt.nbConnectors];
    // Y4 and Z4 per SUT, from requirement weights.
    HashMap hm30_2 = new HashMap();
    HashMap hm30_3 = new HashMap();
    // W4 and X4 per SUT, from Y3 and Z3; filled only in specification mode.
    HashMap hm32 = new HashMap();
    HashMap hm34 = new HashMap();
    // U4 and V4 per SUT, from W3 and X3; these feed the test-level ratio.
    HashMap hmU4 = new HashMap();
    HashMap hmV4 = new HashMap();
    // Scores each distinct test id once. If a test appears on two connectors, the first
    // connector's descriptor decides. With status and executability enabled the score is their
    // rounded average, for example 100 and 50 give 75. Otherwise every test scores 100.
    for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
      if (arrayOfHashMapTests[i] != null) {
        for (Iterator jt = arrayOfHashMapTests[i].entrySet().iterator(); jt.hasNext();) {
          Map.Entry currentTest = (Map.Entry) jt.next();
          if (!hm9.containsKey(currentTest.getKey())) {
            TestDescriptor tnd = (TestDescriptor) currentTest.getValue();
            if (AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
              hm9.put((Integer) currentTest.getKey(), Math.round((CacheReleaser.getStatusCoverage(tnd.status) + CacheReleaser
                  .getExecutabilityCoverage(tnd.executability)) / 2));
            }
            else {
              hm9.put((Integer) currentTest.getKey(), 100);
            }
          }
        }
      }
    }
    // The labels given to dumpMap and dumpMapEntries name each map by letters (C1, W2, X2, Y3 and
    // so on), which the comments here also use.
    dumpMap("hashMapC1", hm9);

    if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
      // Travel through the specifications
      for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
        if (arrayOfHashMapSpecifications[i] != null) {
          // Computes n2 and x2 for each specification that has test links.
          for (Iterator jt = arrayOfHashMapSpecifications[i].entrySet().iterator(); jt.hasNext();) {
            Map.Entry currentSpecification = (Map.Entry) jt.next();
            // A specification already scored on an earlier connector is skipped, so the first
            // connector wins for shared ids.
            if (!hm11.containsKey(currentSpecification.getKey()) && !hm13.containsKey(currentSpecification.getKey())) {
              SpecificationDescriptor spnd = (SpecificationDescriptor) currentSpecification.getValue();
              CDescriptor currentVec = (CDescriptor) arrayOfHashMapSpecLinks[i].get(currentSpecification.getKey());
              // A specification with no linked tests gets no W2/X2 entry. Later lookups for it
              // fail and are skipped.
              if (currentVec == null) {
                continue;
              }

              ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;
              int n2 = 0;
              double x2 = 0.;
              for (Iterator kt = alObjectIds.iterator(); kt.hasNext();) {
                Number currentId = (Number) kt.next();
                // With test status off, each linked test adds the specification's own weight, so
                // x2/n2 equals coverage/100. For example, coverage 80, weight 3 and two tests give
                // n2 = 6 and x2 = 4.8, a ratio of 0.8.
                if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                  n2 += SpecificationStatusUtils.getPriorityWeight(spnd.priority);
                  x2 += (double) spnd.coverage * SpecificationStatusUtils.getPriorityWeight(spnd.priority) / 100.0;
                }
                else {
                  // Tests missing from the test map add nothing. For example, coverage 100, test
                  // weight 2 and score 50 add 2 to n2 and 100*2*50/10000 = 1.0 to x2.
                  TestDescriptor currentTest = (TestDescriptor) arrayOfHashMapTests[i].get(currentId);
                  if (currentTest != null) {
                    n2 += CacheReleaser.getPriorityWeight(currentTest.priority);
                    x2 += ((double) spnd.coverage * CacheReleaser.getPriorityWeight(currentTest.priority) * ((Integer) hm9
                        .get(currentId)).intValue()) / 10000.0D;
                  }
                }
              }
              hm11.put((Integer) currentSpecification.getKey(), n2);
              hm13.put((Integer) currentSpecification.getKey(), x2);
            }
          }
        }
      }
      dumpMap("hashMapW2", hm11);
      dumpMapEntries("hashMapX2", hm13);
      // Travel through the specifications related to each requirement to get Y3
      // and Z3 coverages
      for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
        // Created for every connector, so later reads find an empty map rather than null.
        arrayOfHashMapSpecificationN3InOneConnector[i] = new HashMap();
        arrayOfHashMapRequirementN3InOneConnector[i] = new HashMap();
        if (arrayOfHashMapRequirements[i] != null) {
          for (Iterator jt = arrayOfHashMapRequirements[i].entrySet().iterator(); jt.hasNext();) {
            Map.Entry currentRequirement = (Map.Entry) jt.next();
            RequirementDescriptor rqnd = (RequirementDescriptor) currentRequirement.getValue();
            if (rqnd == null) {
              continue;
            }
            CDescriptor currentVec = (CDescriptor) arrayOfHashMapReqLinks[i].get(currentRequirement
                .getKey());
            // A requirement with no linked specifications gets no Y3/Z3 entry. Later sums that
            // need it skip it through their catch blocks.
            if (currentVec == null) {
              continue;
            }

            ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;
            int n3 = 0;
            double x3 = 0.;
            for (Iterator kt = alObjectIds.iterator(); kt.hasNext();) {
              Number currentId = (Number) kt.next();
              // With specification status off, each linked specification adds the requirement's
              // own weight, so Z3/Y3 equals coverage/100. With it on, a requirement with coverage
              // 100 and one specification of weight 2 at status 50 gets Y3 = 2 and Z3 = 1.0.
              if (!AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled()) {
                n3 += RequirementFormatter.getPriorityCoverageWeight(rqnd.priority);
                x3 += (double) rqnd.coverage * RequirementFormatter.getPriorityCoverageWeight(rqnd.priority) / 100.0;
              }
              else {
                SpecificationDescriptor currentSpecification = (SpecificationDescriptor) arrayOfHashMapSpecifications[i]
                    .get(currentId);
                if (currentSpecification != null) {
                  n3 += SpecificationStatusUtils.getPriorityWeight(currentSpecification.priority);
                  x3 += ((double) rqnd.coverage * SpecificationStatusUtils
                      .getPriorityWeight(currentSpecification.priority) * SpecificationStatusUtils
                      .getStatusCoveragePercent(currentSpecification.status)) / 10000.0D;
                }
              }
            }
            // Y3 is keyed by requirement id and holds the weight total; Z3, on the next line,
            // holds the weighted coverage.
            arrayOfHashMapSpecificationN3InOneConnector[i].put((Integer) currentRequirement.getKey(), n3);
            arrayOfHashMapRequirementN3InOneConnector[i].put((Integer) currentRequirement.getKey(), x3);
          }
        }
        dumpMap("hashMapY3[" + i + "]", arrayOfHashMapSpecificationN3InOneConnector[i]);
        dumpMapEntries("hashMapZ3[" + i + "]", arrayOfHashMapRequirementN3InOneConnector[i]);
      }
      // Travel through the requirements to get W3 and X3 coverages
      for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {

        arrayOfHashMapSpecificationN3Local[i] = new HashMap();
        arrayOfHashMapRequirementN3Local[i] = new HashMap();
        if (arrayOfHashMapRequirements[i] != null) {
          for (Iterator jt = arrayOfHashMapRequirements[i].entrySet().iterator(); jt.hasNext();) {
            // the key is the requirement identifier
            Map.Entry currentRequirement = (Map.Entry) jt.next();
            RequirementDescriptor rqnd = (RequirementDescriptor) currentRequirement.getValue();
            if (rqnd == null) {
              continue;
            }

            CDescriptor currentVec = (CDescriptor) arrayOfHashMapReqLinks[i].get(currentRequirement
                .getKey());
            if (currentVec == null) {
              continue;
            }

            // W3 sums the W2 totals of the requirement's specifications. X3 adds the requirement's
            // own ratio Z3/Y3 times each specification's X2. For example, a ratio of 0.5 and a
            // specification with W2 = 2 and X2 = 1.0 give W3 = 2 and X3 = 0.5, so X3/W3 = 0.25.
            ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;
            int n3 = 0;
            double x3 = 0.;
            for (Iterator kt = alObjectIds.iterator(); kt.hasNext();) {
              Object currentId = kt.next();
              // A specification without a W2 entry throws when unboxing null and is skipped.
              // Because n3 is added before x3 is evaluated, a failure in the x3 part leaves n3
              // already increased. A zero Y3 makes the double division yield NaN or infinity
              // rather than throw.
              try {
                n3 += ((Number) hm11.get(currentId)).intValue();
                x3 += ((Number) arrayOfHashMapRequirementN3InOneConnector[i].get(currentRequirement
                    .getKey())).doubleValue()
                    / ((Number) arrayOfHashMapSpecificationN3InOneConnector[i]
                        .get(currentRequirement.getKey())).intValue()
                    * ((Number) hm13.get(currentId)).doubleValue();
              }
              catch (Exception ex1) {
              }
            }
            // Kept even when every specification was skipped, with totals of 0.
            arrayOfHashMapSpecificationN3Local[i].put((Integer) currentRequirement.getKey(), n3);
            arrayOfHashMapRequirementN3Local[i].put((Integer) currentRequirement.getKey(), x3);
          }
        }
        dumpMap("hashMapW3[" + i + "]", arrayOfHashMapSpecificationN3Local[i]);
        dumpMapEntries("hashMapX3[" + i + "]", arrayOfHashMapRequirementN3Local[i]);
      }
    }
    else {
      // Without specifications, W3/X3 come straight from the requirement's tests, using the same
      // formulas as the specification pass but with the requirement's coverage and weights.
      for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
        arrayOfHashMapSpecificationN3Local[i] = new HashMap();
        arrayOfHashMapRequirementN3Local[i] = new HashMap();
        if (arrayOfHashMapRequirements[i] != null) {
          // Get requirement from arrayOfHashMapRequirements
          for (Iterator jt = arrayOfHashMapRequirements[i].entrySet().iterator(); jt.hasNext();) {
            Map.Entry currentRequirement = (Map.Entry) jt.next();
            RequirementDescriptor rqnd = (RequirementDescriptor) currentRequirement.getValue();
            if (rqnd == null) {
              continue;
            }

            // Get associated children (tests)
            CDescriptor currentVec = (CDescriptor) arrayOfHashMapReqLinks[i].get(currentRequirement
                .getKey());
            if (currentVec == null) {
              continue;
            }

            ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;
            int n3 = 0;
            double x3 = 0.;
            for (Iterator kt = alObjectIds.iterator(); kt.hasNext();) {
              Number currentId = (Number) kt.next();
              // For example, with test status off, requirement coverage 60 and weight 2 over three
              // tests give n3 = 6 and x3 = 3.6, a ratio of 0.6.
              if (!AppContext.applicationPropsAlt.isCoverageTestStatusAndExecutabilityEnabled()) {
                n3 += RequirementFormatter.getPriorityCoverageWeight(rqnd.priority);
                x3 += (double) rqnd.coverage * RequirementFormatter.getPriorityCoverageWeight(rqnd.priority) / 100.0;
              }
              else {
                // Tests missing from the test map add nothing; a found test's score from C1 scales
                // its weight.
                TestDescriptor currentTest = (TestDescriptor) arrayOfHashMapTests[i].get(currentId);
                if (currentTest != null) {
                  n3 += CacheReleaser.getPriorityWeight(currentTest.priority);
                  x3 += ((double) rqnd.coverage * CacheReleaser.getPriorityWeight(currentTest.priority) * ((Integer) hm9
                      .get(currentId)).intValue()) / 10000.0D;
                }
              }
            }
            arrayOfHashMapSpecificationN3Local[i].put((Integer) currentRequirement.getKey(), n3);
            arrayOfHashMapRequirementN3Local[i].put((Integer) currentRequirement.getKey(), x3);
          }
        }
        dumpMap("hashMapW3[" + i + "]", arrayOfHashMapSpecificationN3Local[i]);
        dumpMapEntries("hashMapX3[" + i + "]", arrayOfHashMapRequirementN3Local[i]);
      }
    }

    // Travel through the sut to get Y4 and Z4 coverages : sum the
    // requirements coverage for all suts
    for (Iterator kt = hashMapSuts.entrySet().iterator(); kt.hasNext();) {
      Map.Entry currentSut = (Map.Entry) kt.next();
      int n4 = 0;
      double w4 = 0.;
      SutDescriptor sutnd = (SutDescriptor) currentSut.getValue();
      if (sutnd == null) {
        continue;
      }
      for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
        CDescriptor currentVec = (CDescriptor) arrayOfHashMapSutLinks[i].get(currentSut.getKey());
        // Whenever this entry exists, the requirement slot for the same connector was loaded by
        // the first pass, so the get below cannot hit a null map.
        if (currentVec != null) {
          ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;

    	  // With requirement status off, the SUT's own coverage decides. The break leaves the
    	  // connector loop at the first connector with links, so Y4 = 1 and, for example, coverage
    	  // 60 gives Z4 = 0.6.
    	  if (!AppContext.applicationPropsAlt.isCoverageRequirementStatusEnabled()) {
    		n4 = 1;
            w4 = sutnd.coverage / 100.;
            break;
          }
          else {
            // With it on, coverage 100, requirement weight 2 and status 75 add 2 to Y4 and 1.5 to
            // Z4, so N1 = 0.75.
            for (Iterator jt = alObjectIds.iterator(); jt.hasNext();) {
              Number currentId = (Number) jt.next();
              RequirementDescriptor currentRequirement = (RequirementDescriptor) arrayOfHashMapRequirements[i]
                  .get(currentId);
              if (currentRequirement != null) {
                n4 += RequirementFormatter.getPriorityCoverageWeight(currentRequirement.priority);
                w4 += ((double) sutnd.coverage * RequirementFormatter.getPriorityCoverageWeight(currentRequirement.priority) * RequirementFormatter
                    .getStatusCoveragePercent(currentRequirement.status)) / 10000.0D;
              }
            }
          }
        }
      }
      hm30_2.put((Integer) currentSut.getKey(), n4);
      hm30_3.put((Integer) currentSut.getKey(), w4);
    }
    dumpMap("hashMapY4", hm30_2);
    dumpMapEntries("hashMapZ4", hm30_3);
    if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
      // W4 sums the Y3 totals of the SUT's requirements. X4 adds the SUT ratio Z4/Y4 times each
      // requirement's Z3.
      for (Iterator kt = hashMapSuts.entrySet().iterator(); kt.hasNext();) {
        Map.Entry currentSut = (Map.Entry) kt.next();
        int n4 = 0;
        double w4 = 0.;
        for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
          CDescriptor currentVec = (CDescriptor) arrayOfHashMapSutLinks[i]
              .get(currentSut.getKey());
          if (currentVec != null) {
            ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;
            for (Iterator jt = alObjectIds.iterator(); jt.hasNext();) {
              Number currentId = (Number) jt.next();
              // A requirement missing from Y3 or Z3 throws and is skipped. Its Y3 may already have
              // been added to n4 when the Z3 lookup fails.
              try {
                n4 += ((Number) arrayOfHashMapSpecificationN3InOneConnector[i].get(currentId))
                    .intValue();
                w4 += ((Number) hm30_3.get(currentSut.getKey())).doubleValue()
                    / ((Number) hm30_2.get(currentSut.getKey())).intValue()
                    * ((Number) arrayOfHashMapRequirementN3InOneConnector[i].get(currentId))
                        .doubleValue();
              }
              catch (Exception e) {
              }
            }
          }
        }
        hm32.put((Integer) currentSut.getKey(), n4);
        hm34.put((Integer) currentSut.getKey(), w4);
      }
      dumpMap("hashMapW4", hm32);
      dumpMapEntries("hashMapX4", hm34);
    }

    // Travel through the sut to get U4 and V4 coverages : sum the
    // requirements coverage for all suts
    for (Iterator kt = hashMapSuts.entrySet().iterator(); kt.hasNext();) {
      Map.Entry currentSut = (Map.Entry) kt.next();
      int n4 = 0;
      double w4 = 0.;
      for (int i = 0; i < AppContext.requirementPropsAlt.nbConnectors; i++) {
        CDescriptor currentVec = (CDescriptor) arrayOfHashMapSutLinks[i].get(currentSut.getKey());
        if (currentVec != null) {
          ArrayList alObjectIds = ((CIdArrayDescriptor) currentVec).idArray;
          for (Iterator jt = alObjectIds.iterator(); jt.hasNext();) {
            Number currentId = (Number) jt.next();

            // A requirement without W3/X3 entries is skipped. Its W3 is already added if only the
            // later lookups fail.
            try {
              n4 += ((Number) arrayOfHashMapSpecificationN3Local[i].get(currentId)).intValue();
              if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
                w4 += ((Number) hm34.get(currentSut.getKey())).doubleValue()
                    / ((Number) hm32.get(currentSut.getKey())).intValue()
                    * ((Number) arrayOfHashMapRequirementN3Local[i].get(currentId)).doubleValue();
              }
              else
                w4 += ((Number) hm30_3.get(currentSut.getKey())).doubleValue()
                    / ((Number) hm30_2.get(currentSut.getKey())).intValue()
                    * ((Number) arrayOfHashMapRequirementN3Local[i].get(currentId)).doubleValue();
            }
            catch (Exception e) {
            }
          }
        }
      }

      hmU4.put((Integer) currentSut.getKey(), n4);
      hmV4.put((Integer) currentSut.getKey(), w4);
    }
    dumpMap("hashMapU4", hmU4);
    dumpMapEntries("hashMapV4", hmV4);

    // Same parse as before; the ratio maps are keyed by this Integer.
    int sutIdAsInt = Integer.parseInt(sutId);
    double N1 = 0.;
    double N2 = 0.;
    double N3 = 0.;
    // N1 = Z4/Y4. If the SUT has no entry, the null unboxing throws and N1 stays 0.
    try {
      N1 = ((Number) hm30_3.get(sutIdAsInt)).doubleValue()
          / ((Number) hm30_2.get(sutIdAsInt)).intValue();
    }
    catch (Exception ex15) {
    }
    // In specification mode N2 comes from W4/X4 and N3 from U4/V4. Otherwise the test level
    // becomes N2 and N3 stays 0.
    if (AppContext.applicationPropsAlt.isSpecificationInLifecycleEnabled()) {
      try {
        N2 = ((Number) hm34.get(sutIdAsInt)).doubleValue()
            / ((Number) hm32.get(sutIdAsInt)).intValue();
      }
      catch (Exception ex16) {
      }
      try {
        N3 = ((Number) hmV4.get(sutIdAsInt)).doubleValue()
            / ((Number) hmU4.get(sutIdAsInt)).intValue();
      }
      catch (Exception ex17) {
      }
    }
    else {
      try {
        N2 = ((Number) hmV4.get(sutIdAsInt)).doubleValue()
            / ((Number) hmU4.get(sutIdAsInt)).intValue();
      }
      catch (Exception ex17) {
      }
    }

    // The numerators are doubles, so 0/0 gives NaN rather than throwing. Only NaN is reset here.
    if (Double.isNaN(N1))
      N1 = 0.;
    if (Double.isNaN(N2))
      N2 = 0.;
    if (Double.isNaN(N3))
      N3 = 0.;
    // Printed to standard error on every call, regardless of the trace level.
    System.err.println(" - - - - N1=" + N1 + "    N2=" + N2 + "    N3=" + N3);
    return new CSutCoverageDescriptor(N1, N2, N3);
  }
}
