/*
 * Computes weighted coverage ratios for one requirement or one specification from the tests and
 * specifications linked to it and their stored priority, status, executability and coverage
 * values. Each public method fetches link rows and data rows through queryMap. The SQL templates
 * have their placeholders filled with IN clauses and with conditions built from the session's
 * timetag_id. The rows are then folded into per-id weight maps and weighted-sum maps in numbered
 * steps, each step reading the maps filled by earlier ones, so the steps must run in order. Flags
 * on AppContext.settings choose the requirement→specification→test chain or the direct
 * requirement→test chain, and whether test or specification status scales the sums.
 */
package acme;
import com.zenrano.xapiserver.AuthSessionUtils;
import com.zenrano.xapiserver.RequirementApi;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.descriptor.CIdArrayDescriptor;
import com.zenrano.xcommon.type.descriptor.CRequirementCoverageDescriptor;
import com.zenrano.xcommon.type.descriptor.CSpecificationCoverageDescriptor;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SpecificationTreeBuilder implements QueryProvider, ReportSource, Closeable, CampaignQueries, IConstants, IConstantsResults {
  private int treeDepth;
  private int limit;

  /**
   * Returns two ratios for reqId: with specifications in the lifecycle, result1 is coverage
   * through linked specifications and result2 is coverage carried down to their tests; otherwise
   * result1 is coverage through directly linked tests and result2 stays 0. Any ratio whose maps
   * lack the requirement, or that comes out NaN, is returned as 0.
   */
  public CRequirementCoverageDescriptor getRequirementCoverage(HttpSession session, int legacy, String reqId)
  {
    HashMap hashMapRequirements;
    HashMap hashMapSpecificationChildren=null;
    HashMap hashMapSpecifications=null;
    HashMap hashMapTestChildren;
    HashMap hashMapTestsData;
    // C1 holds one percentage per test id; W2/X2 hold total weight and weighted coverage per
    // specification id; Y3/Z3 the same per requirement over its specifications; W3/X3 the same per
    // requirement over its tests.
    HashMap hashMapC1=null, hashMapW2=null, hashMapX2=null, hashMapY3=null, hashMapZ3=null, hashMapW3=null, hashMapX3=null;

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] calling getRequirementN1N2_API("+reqId+")...");
    Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
    Vector companyAccessRights = AuthSessionUtils.getCompanyAccessRights(session);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] folderAccessRights="+folderAccessRights);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] companyAccessRights="+companyAccessRights);

    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting req tree in main thread...");
    // Integer.valueOf throws NumberFormatException for a non-numeric reqId before any query runs.
    Vector requirementIds = new Vector(); requirementIds.add(Integer.valueOf(reqId));
    // The converted tree is restricted to requirementIds; its values are read later as
    // RequirementCoverageData and may be null, which the steps skip.
    hashMapRequirements = requirementsFromJson(session, legacy, RequirementApi.getRequirementsTree2(session, "", "false", "smart", null), requirementIds);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "hashMapRequirements = "+hashMapRequirements);
    if (AppContext.settings.isSpecificationInLifecycleEnabled())
    {
      // Link rows from requirement to specification, limited to the current link condition for the
      // session's timetag_id and to the connection index given by legacy.
      String sql_mm="SELECT DISTINCT requirement_id, specification_id FROM table_req_spec, table_req_spec_tag WHERE #requirement_ids# #condition_current_link_req_spec# AND conn_index=#conn_index# ORDER BY requirement_id, specification_id"
        .replaceAll("#condition_current_link_req_spec#", SqlConditionBuilder.currentLinkReqSpecCondition(""+session.getAttribute("timetag_id")))
        .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, requirementIds, "requirement_id", false))
        .replaceFirst("#conn_index#", ""+legacy)
      ;
      // Read as a map from requirement id to a CIdArrayDescriptor whose idArray lists that
      // requirement's specification ids; steps 3 and 4 look it up by requirement id.
      hashMapSpecificationChildren=queryMap((short) 1002, sql_mm);
      Vector specificationIds=new Vector();
      Iterator it;
      // Collects the distinct specification ids in first-seen order; Vector.contains keeps one
      // copy of a specification shared by several requirements.
      for (it=hashMapSpecificationChildren.values().iterator(); it.hasNext();)
      {
        CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
        for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!specificationIds.contains(i)) specificationIds.add(i);
        }
      }
      // A requirement with no linked specification gets (0,0) at once, and no specification or
      // test query runs.
      if (specificationIds.size()==0) return new CRequirementCoverageDescriptor(0.0,0.0);
      
      sql_mm="SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE #specification_ids# #condition_current_revision_spec#"
              .replaceAll("#condition_current_revision_spec#", SqlConditionBuilder.currentRevisionSpecCondition(""+session.getAttribute("timetag_id")))
              .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specificationIds, "table_spec.specification_id", false))
      ;
      // Keyed by specification id; step 2 casts each value to SpecificationDescriptor and step 3
      // looks up its priority and status.
      hashMapSpecifications=queryMap((short) 1033, sql_mm);
      
      sql_mm="SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
              .replaceAll("#condition_current_link_spec_test#", SqlConditionBuilder.currentLinkSpecTestCondition(""+session.getAttribute("timetag_id")))
              .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specificationIds, "specification_id", false))
      ;
      // Specification id to the ids of its linked tests, read in step 2 the same way
      // hashMapSpecificationChildren is read in step 3.
      hashMapTestChildren=queryMap((short) 1002, sql_mm);
      Vector testIds=new Vector();
      for (it=hashMapTestChildren.values().iterator(); it.hasNext();)
      {
        CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
        for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!testIds.contains(i)) testIds.add(i);
        }
      }
      // Besides the test's own columns, a subquery counts its rows in table_case; only data tagged
      // with the session's timetag_id is selected.
      sql_mm="SELECT tt.test_id, test_name,  " +
            " (" +
            "    SELECT COUNT(*)" +
            "    FROM table_case" +
            "    WHERE test_id=tt.test_id " +
            "  )," +
            " test_priority, locked, status, executability, test_type_Id" +
            " FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
          .replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id"))
          .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "tt.test_id", false))
      ;
      // Keyed by test id and read as TestCoverageData, whose priority, status and executability
      // feed C1 and the weights.
      hashMapTestsData=queryMap((short) 1071, sql_mm);
    } else
    {
      // Direct requirement-to-test links, used when specifications are not part of the lifecycle.
      String sql_mm="SELECT DISTINCT requirement_id, test_id FROM table_req_test, table_req_test_tag WHERE #requirement_ids# AND conn_index=#conn_index# #condition_current_link_req_test# ORDER BY requirement_id, test_id"
        .replaceAll("#condition_current_link_req_test#", SqlConditionBuilder.currentLinkReqTestCondition(""+session.getAttribute("timetag_id")))
        .replaceFirst("#requirement_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, requirementIds, "requirement_id", false))
        .replaceFirst("#conn_index#", ""+legacy)
      ;
      hashMapTestChildren=queryMap((short) 1002, sql_mm);
      Vector testIds=new Vector();
      Iterator it;
      for (it=hashMapTestChildren.values().iterator(); it.hasNext();)
      {
        CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
        for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!testIds.contains(i)) testIds.add(i);
        }
      }
      // With no linked test the requirement scores (0,0) before the test data query.
      if (testIds.size()==0) return new CRequirementCoverageDescriptor(0.0,0.0);

      sql_mm="SELECT tt.test_id, test_name,  " +
            " (" +
           "    SELECT COUNT(*)" +
           "    FROM table_case" +
           "    WHERE test_id=tt.test_id " +
           "  )," +
            " test_priority, locked, status, executability, test_type_Id" +
            " FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
          .replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id"))
          .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "tt.test_id", false))
      ;
      hashMapTestsData=queryMap((short) 1071, sql_mm);
    }
    {
      // All intermediate maps are created in both modes; in the direct mode W2, X2, Y3 and Z3 stay
      // empty because only step 2a runs.
      hashMapW2=new HashMap(); hashMapX2=new HashMap();
      hashMapY3=new HashMap(); hashMapZ3=new HashMap();
      hashMapW3=new HashMap(); hashMapX3=new HashMap();
    }
    {
      hashMapC1=new HashMap();
      for (Iterator it=hashMapTestsData.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        TestCoverageData tcd=(TestCoverageData)me.getValue();
        if (AppContext.settings.isCoverageTestStatusAndExecutabilityEnabled()) {
          // The test percentage is the average of its status and executability percentages, e.g.
          // status 80 and executability 60 give 70.
          hashMapC1.put((Integer)me.getKey(), Math.round((CoverageMath.getStatusCoveragePercent(tcd.status)+CoverageMath.getExecutabilityCoveragePercent(tcd.executability))/2));
        } else {
          // A fixed 100 makes C1 neutral: coverage*weight*100/10000 equals coverage*weight/100.
          hashMapC1.put((Integer)me.getKey(), 100);
        }
      }
    }
    dumpMap("hashMapC1", hashMapC1);
    if (AppContext.settings.isSpecificationInLifecycleEnabled())
    {
      // Step 2 / Fase 2
      for (Iterator it=hashMapSpecifications.entrySet().iterator(); it.hasNext();)
      {
        // For each specification the loop sums a weight (v1) and a weighted coverage (v2) over its
        // tests, so X2/W2 is that specification's coverage ratio.
        Map.Entry me=(Map.Entry)it.next();
        SpecificationDescriptor sd=(SpecificationDescriptor)me.getValue();
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapTestChildren.get(me.getKey());
        // A specification with no linked test gets no W2 or X2 entry, which step 4 must cope with.
        if (cid==null) continue;
        ArrayList<Integer> testIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=testIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!AppContext.settings.isCoverageTestStatusAndExecutabilityEnabled())
          {
            // Without test status every test adds the specification's own weight, so X2/W2 is
            // coverage/100: coverage 80, weight 3, two tests give 6 and 4.8, ratio 0.8.
            v1+=SpecificationStatusUtils.getPriorityWeight(sd.priority);
            v2+=(double)sd.coverage*SpecificationStatusUtils.getPriorityWeight(sd.priority)/100d;
          } else
          {
            TestCoverageData t=(TestCoverageData)hashMapTestsData.get(i);
            if (t!=null)
            {
              v1+=CoverageMath.getPriorityWeight(t.priority);
              // With test status each test adds its own priority weight scaled by its C1
              // percentage: coverage 100, weight 2, C1 70 add 2 to v1 and 100*2*70/10000 = 1.4 to
              // v2, ratio 0.7.
              v2+=(double)sd.coverage*CoverageMath.getPriorityWeight(t.priority)*((Integer)hashMapC1.get(i))/10000d;
            }
          }
        }
        // Entries are keyed by specification id, the key that step 4 uses to read them.
        hashMapW2.put((Integer)me.getKey(), v1);
        hashMapX2.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapW2", hashMapW2);
      dumpMapEntries("hashMapX2", hashMapX2);

      // Step 3 / Fase 3
      for (Iterator it=hashMapRequirements.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        RequirementCoverageData rd=(RequirementCoverageData)me.getValue();
        // Requirements with no data or no linked specification get no Y3 or Z3 entry.
        if (rd==null) continue;
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapSpecificationChildren.get(me.getKey());
        if (cid==null) continue;
        ArrayList<Integer> specIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=specIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!AppContext.settings.isCoverageSpecificationStatusEnabled())
          {
            // Without specification status each linked specification adds the requirement's own
            // weight, so Z3/Y3 reduces to rd.coverage/100.
            v1+=RequirementFormatter.getPriorityCoverageWeight(rd.priority);
            v2+=(double)rd.coverage*RequirementFormatter.getPriorityCoverageWeight(rd.priority)/100d;
          } else
          {
            SpecificationDescriptor sd=(SpecificationDescriptor)hashMapSpecifications.get(i);
            if (sd!=null)
            {
              v1+=SpecificationStatusUtils.getPriorityWeight(sd.priority);
              // With specification status each specification adds its weight and its status
              // percentage: coverage 90, weight 2, status 50 add 2 and 90*2*50/10000 = 0.9.
              v2+=(double)rd.coverage*SpecificationStatusUtils.getPriorityWeight(sd.priority)*SpecificationStatusUtils.getStatusCoveragePercent(sd.status)/10000d;
            }
          }
        }
        hashMapY3.put((Integer)me.getKey(), v1);
        hashMapZ3.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapY3", hashMapY3);
      dumpMapEntries("hashMapZ3", hashMapZ3);

      // Step 4 / Fase 4
      for (Iterator it=hashMapRequirements.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        RequirementCoverageData rd=(RequirementCoverageData)me.getValue();
        if (rd==null) continue;
        // reqId2 is the key for both the link lookup and the Y3/Z3 lookups below.
        int reqId2=(Integer)me.getKey();
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapSpecificationChildren.get(reqId2);
        if (cid==null) continue;
        ArrayList<Integer> specIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=specIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          try {
            // A specification without a W2 entry, because it has no tests, throws on unboxing
            // before either sum changes, so it is left out of both totals.
            v1+=(Integer)hashMapW2.get(i);
            // Each specification's X2 is scaled by the requirement's own ratio Z3/Y3: a ratio of
            // 0.9 and X2 1.4 with W2 2 give X3 1.26 and W3 2, so result2 becomes 0.63.
            v2+=((Double)hashMapZ3.get(reqId2))/(Integer)hashMapY3.get(reqId2)*((Double)hashMapX2.get(i));
          } catch (Exception ex)
          {
          }
        }
        // W3 and X3 end up keyed by requirement id, the key the final division reads.
        hashMapW3.put((Integer)me.getKey(), v1);
        hashMapX3.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapW3", hashMapW3);
      dumpMapEntries("hashMapX3", hashMapX3);
    } else {
      // Step 2a / Fase 2a
      for (Iterator it=hashMapRequirements.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        RequirementCoverageData rd=(RequirementCoverageData)me.getValue();
        // Step 2a mirrors step 2 with the requirement in place of a specification, weighting its
        // directly linked tests.
        if (rd==null) continue;
        CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapTestChildren.get((Integer)me.getKey());
        if (cid==null) continue;
        ArrayList<Integer> testIds=cid.idArray;
        int v1=0; double v2=0;
        for (Iterator<Integer> it2=testIds.iterator(); it2.hasNext();) {
          Integer i=it2.next();
          if (!AppContext.settings.isCoverageTestStatusAndExecutabilityEnabled())
          {
            // Without test status every test adds the requirement's weight from
            // RequirementFormatter, so X3/W3 reduces to rd.coverage/100.
            v1+=RequirementFormatter.getPriorityCoverageWeight(rd.priority);
            v2+=(double)rd.coverage*RequirementFormatter.getPriorityCoverageWeight(rd.priority)/100D;
          } else
          {
            TestCoverageData t=(TestCoverageData)hashMapTestsData.get(i);
            if (t!=null)
            {
              v1+=CoverageMath.getPriorityWeight(t.priority);
              // With test status the test's priority weight and C1 percentage scale the
              // requirement's coverage, as in step 2.
              v2+=(double)rd.coverage*CoverageMath.getPriorityWeight(t.priority)*((Integer)hashMapC1.get(i))/10000d;
            }
          }
        }
        hashMapW3.put((Integer)me.getKey(), v1);
        hashMapX3.put((Integer)me.getKey(), v2);
      }
      dumpMap("hashMapW3", hashMapW3);
      dumpMapEntries("hashMapX3", hashMapX3);
    }
    // The requested id selects which requirement's totals become the result; the maps may hold
    // others.
    int reqIdInt=Integer.parseInt(reqId);
    double result1 = 0; double result2=0;
    if (AppContext.settings.isSpecificationInLifecycleEnabled())
    {
      // Requirement coverage through its specifications; a missing Y3 or Z3 entry throws and
      // leaves result1 at 0.
      try {result1=(Double)hashMapZ3.get(reqIdInt)/(Integer)hashMapY3.get(reqIdInt);} catch (Exception ex) {}
      // Coverage carried down to tests, as accumulated in step 4.
      try {result2=(Double)hashMapX3.get(reqIdInt)/(Integer)hashMapW3.get(reqIdInt);} catch (Exception ex) {}
    } else
    {
      // In the direct mode only the test-based ratio from step 2a exists.
      try {result1=(Double)hashMapX3.get(reqIdInt)/(Integer)hashMapW3.get(reqIdInt);} catch (Exception ex) {}
    }
    // A zero sum divided by a zero weight yields NaN, which is reported as 0.
    if (Double.isNaN(result1)) result1=0;
    if (Double.isNaN(result2)) result2=0;
    return new CRequirementCoverageDescriptor(result1, result2);
  }

  /**
   * Returns X2/W2 for specId as computed by step 2 of getRequirementCoverage, or 0 when the
   * specification has no linked test, no entry in the maps, or a NaN ratio.
   */
  public CSpecificationCoverageDescriptor getSpecificationCoverage(HttpSession session, String specId)
  {
    HashMap<Integer, SpecificationDescriptor> hashMapSpecification;
    HashMap hashMapTestChildren;
    HashMap hashMapTestsData;
    HashMap hashMapC1=null, hashMapW2=null, hashMapX2=null;
    String sql_mm;
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] calling getSpecificationN1_API()...");
    Vector folderAccessRights = AuthSessionUtils.getFolderAccessRights(session);
    Vector companyAccessRights = AuthSessionUtils.getCompanyAccessRights(session);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] folderAccessRights="+folderAccessRights);
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "["+session.getId()+"] companyAccessRights="+companyAccessRights);
    CTraceUtils.trace((short) 3, AppContext.logLevel, true, "[thread utils  ]  ", "getting spec tree in main thread...");
    // The single id is wrapped in a Vector because the IN clause builder takes a Vector.
    Vector specIds=new Vector();
    specIds.add(Integer.valueOf(specId));
    sql_mm="SELECT table_spec.specification_id, specification_name, status, priority, coverage, locked, smart, invest FROM table_spec, table_spec_data, table_spec_data_tag WHERE #specification_ids# #condition_current_revision_spec#"
            .replaceAll("#condition_current_revision_spec#", SqlConditionBuilder.currentRevisionSpecCondition(""+session.getAttribute("timetag_id")))
            .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "table_spec.specification_id", false))
    ;
    // Specification rows keyed by specification id; only specId is requested, so step 2 sees at
    // most that one entry.
    hashMapSpecification=queryMap((short) 1033, sql_mm);
    sql_mm="SELECT DISTINCT specification_id, test_id FROM table_spec_test, table_spec_test_tag WHERE #specification_ids# #condition_current_link_spec_test# ORDER BY specification_id, test_id"
            .replaceAll("#condition_current_link_spec_test#", SqlConditionBuilder.currentLinkSpecTestCondition(""+session.getAttribute("timetag_id")))
            .replaceFirst("#specification_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, specIds, "specification_id", false))
    ;
    // Specification id to its linked test ids, flattened below into the distinct ids for the test
    // data query.
    hashMapTestChildren=queryMap((short) 1002, sql_mm);
    Iterator it;
    Vector testIds=new Vector();
    for (it=hashMapTestChildren.values().iterator(); it.hasNext();)
    {
      CIdArrayDescriptor cid=(CIdArrayDescriptor)it.next();
      for (Iterator<Integer> it2=cid.idArray.iterator(); it2.hasNext();) {
        Integer i=it2.next();
        if (!testIds.contains(i)) testIds.add(i);
      }
    }
    // Without any linked test no test data is read and the coverage is 0.
    if (testIds.size()==0) return new CSpecificationCoverageDescriptor(0.0);
    sql_mm="SELECT tt.test_id, test_name,  " +
            " (" +
           "    SELECT COUNT(*)" +
           "    FROM table_case" +
           "    WHERE test_id=tt.test_id " +
           "  )," +
            " test_priority, locked, status, executability, test_type_Id" +
            " FROM table_test tt, table_test_data, table_test_data_tag WHERE tt.test_id=table_test_data.test_id AND table_test_data.data_id=table_test_data_tag.data_id AND #test_ids# AND table_test_data_tag.tag_id=#current_timetag_id#"
           .replaceAll("#current_timetag_id#", ""+session.getAttribute("timetag_id"))
           .replaceFirst("#test_ids#", CConversionUtils.splitVectorIntegerToMultipleInClause(AppContext.databaseType, testIds, "tt.test_id", false))
    ;
    hashMapTestsData=queryMap((short) 1071, sql_mm);

    {
      hashMapW2=new HashMap(); hashMapX2=new HashMap();
    }
    {
      // Same per-test percentage as in getRequirementCoverage: the status/executability average,
      // or a neutral 100 when that setting is off.
      hashMapC1=new HashMap();
      for (it=hashMapTestsData.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry me=(Map.Entry)it.next();
        TestCoverageData tcd=(TestCoverageData)me.getValue();
        if (AppContext.settings.isCoverageTestStatusAndExecutabilityEnabled()) {
          hashMapC1.put((Integer)me.getKey(), Math.round((CoverageMath.getStatusCoveragePercent(tcd.status)+CoverageMath.getExecutabilityCoveragePercent(tcd.executability))/2));
        } else {
          hashMapC1.put((Integer)me.getKey(), 100);
        }
      }
    }
    dumpMap("hashMapC1", hashMapC1);

    // Step 2 / Fase 2
    for (it=hashMapSpecification.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry me=(Map.Entry)it.next();
      SpecificationDescriptor sd=(SpecificationDescriptor)me.getValue();
      // Without a link entry the specification gets no W2/X2 entry and the final division falls to
      // 0.
      CIdArrayDescriptor cid=(CIdArrayDescriptor)hashMapTestChildren.get(me.getKey());
      if (cid==null) continue;
      ArrayList<Integer> alTestId=cid.idArray;
      int v1=0; double v2=0;
      for (Iterator<Integer> it2=alTestId.iterator(); it2.hasNext();) {
        Integer i=it2.next();
        if (!AppContext.settings.isCoverageTestStatusAndExecutabilityEnabled())
        {
          // Each test adds the specification's own weight, giving a ratio of coverage/100.
          v1+=SpecificationStatusUtils.getPriorityWeight(sd.priority);
          v2+=(double)sd.coverage*SpecificationStatusUtils.getPriorityWeight(sd.priority)/100d;
        } else
        {
          TestCoverageData t=(TestCoverageData)hashMapTestsData.get(i);
          if (t!=null)
          {
            v1+=CoverageMath.getPriorityWeight(t.priority);
            // Each test adds its own priority weight scaled by its C1 percentage, divided by 10000
            // to undo both percentages.
            v2+=(double)sd.coverage*CoverageMath.getPriorityWeight(t.priority)*((Integer)hashMapC1.get(i))/10000d;
          }
        }
      }
      hashMapW2.put((Integer)me.getKey(), v1);
      hashMapX2.put((Integer)me.getKey(), v2);
    }
    dumpMap("hashMapW2", hashMapW2);
    dumpMapEntries("hashMapX2", hashMapX2);

    // Step 3 / Fase 3
    int specIdInt=Integer.parseInt(specId);
    double result = 0; 
    // A missing entry throws on unboxing and the catch keeps result at 0.
    try {result=(Double)hashMapX2.get(specIdInt)/(Integer)hashMapW2.get(specIdInt);} catch (Exception ex) {}
    // Zero weighted coverage over zero weight gives NaN, reported as 0.
    if (Double.isNaN(result)) result=0;
    return new CSpecificationCoverageDescriptor(result);
  }

  /**
   * Writes a header line and then one line per key and value at trace level 4; the maps are only
   * read, not changed.
   */
  private void dumpMap(String varName, HashMap map)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "-------- "+varName+" ----------");
    for (Iterator it=map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry me=(Map.Entry)it.next();
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", " > "+me.getKey()+" =\t"+me.getValue());
    }
  }

  /**
   * Traces a map's entries at level 4 in the same format as dumpMap; it is called for the maps
   * holding weighted sums.
   */
  private void dumpMapEntries(String varName, HashMap map)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", "-------- "+varName+" ----------");
    for (Iterator it=map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry me=(Map.Entry)it.next();
      CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[thread utils  ]  ", " > "+me.getKey()+" =\t"+me.getValue());
    }
  }

}
