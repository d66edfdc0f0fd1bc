/*
 * Holds step tree-node data with an optional StepOperator, and picks display text from the node's
 * type, using localized terms for some types and the node name for others.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CTraceUtils;

public class StepTreeNodeData extends ExportScope implements IConstantsResults {

  /**
   * Null for root and named nodes; only the operator constructor sets it.
   */
  private StepOperator operator;

  public StepTreeNodeData(short s) {
    super(s);
    CTraceUtils.trace((short) 4, AppContext.logLevel,
      true, "[step node data]  ", "constructing a stepTreeNodeData (root)...");
    operator = null;
  }

  public StepTreeNodeData(short s, String s1) {
    super(s, s1);
    CTraceUtils.trace((short) 4, AppContext.logLevel,
      true, "[step node data]  ", "constructing a stepTreeNodeData...");
    operator = null;
  }

  public StepTreeNodeData(short s, StepOperator operator1) {
    super(s);
    // The label is the formatted operator id, not a given name.
    setText(StepOperator.formatId(operator1.getId()));
    CTraceUtils.trace((short) 4, AppContext.logLevel,
      true, "[step node data]  ", "constructing a stepTreeNodeData (operator)...");
    operator = operator1;
  }


  public StepOperator getOperator() {
    CTraceUtils.trace((short) 4, AppContext.logLevel,
      true, "[step node data]  ", "getting operator...");
    return operator;
  }

  /**
   * Types 1, 17 and 19 give localized terms; 16, 18 and 20 give the name; 14 and any other type
   * give an empty string.
   */
  public String toString() {
    if(type == 1) return AppContext.localization.getTerm("element.root");
    if(type == 16) return name;
    if(type == 17) return AppContext.localization.getTerm("element.parameters");
    if(type == 18) return name;
    if(type == 19) return AppContext.localization.getTerm("element.checks");
    if(type == 14) return "";
    if(type == 20) return name;
    return "";
  }
}
