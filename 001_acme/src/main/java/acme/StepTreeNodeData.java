package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CTraceUtils;

public class StepTreeNodeData extends ExportScope implements IConstantsResults {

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

  /**
   * operator1 must be non-null; its type sets the displayed text.
   */
  public StepTreeNodeData(short s, StepOperator operator1) {
    super(s);
    setText(StepOperator.toText(operator1.getType()));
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
   * Node types 16, 18 and 20 show their own text; types 1, 17 and 19 show localized labels; type
   * 14 and all other types show an empty string.
   */
  public String toString() {
    if(nodeType == 1) return AppContext.localization.getTerm("element.root");
    if(nodeType == 16) return text;
    if(nodeType == 17) return AppContext.localization.getTerm("element.parameters");
    if(nodeType == 18) return text;
    if(nodeType == 19) return AppContext.localization.getTerm("element.checks");
    if(nodeType == 14) return "";
    if(nodeType == 20) return text;
    return "";
  }
}
