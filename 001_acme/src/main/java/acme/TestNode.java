/*
 * A node in a test tree that carries attributes, counters, defect data and index arrays on top of
 * the type, id, name and level held by ExportScope. A single result is stored as six flag
 * counters; setResult sets exactly one of them, and getResult reads them back in a fixed order of
 * precedence. The shorter constructors fill in default values and pass them on to the full
 * constructor. duplicate, copy and clone all build a new node through the copy constructor.
 */
package acme;

import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class TestNode extends ExportScope implements IConstantsResults {
    private HashMap attributes;
    private short priority;

    private short status;
    private short executability;
    private int testType;

    /**
     * These initial arrays are replaced in every constructor by the arrays passed to the full
     * constructor.
     */
    private int[] attrIndexes = new int[NodeTables.attributeFields.length];
    private int[] paramIndexes = new int[NodeTables.paramFields.length];
    /**
     * Sized from the current number of status ids in AppContext, so the size depends on what has
     * been loaded when the node is created.
     */
    private int[] bpIndexes = new int[AppContext.statusIds.size()];
    private int[] extraIndexes = new int[NodeTables.extraFields.length];

    private short mode;
    private short state;

    private int index;
    public int counter;
    public int nbTestcases;
    public int passed, failed, notExecuted, notApplicable, unknown, inconclusive, subtestCount, repeatCount;
    public int nbDefects;
    public ArrayList defectIds;
    public Vector pendingItems = new Vector();

    public boolean flagged;
    public int retries;

    public boolean ready = false;


    /**
     * The copy gets a shallow clone of the attributes map, but it shares the defectIds list and
     * all four index arrays with the source; its result is taken from getResult and only applied
     * if the type is 7.
     */
    public TestNode(TestNode node) {
        this(
                node.type, node.id, node.name, node.getResult(),
                (short) node.level,
                (HashMap) node.getAttributes().clone(), node.getIndex(), node.getNbTestcases(), node.getPriority(),
                node.getSubtestCount(), node.getRepeatCount(), node.getNbDefects(), node.getDefectIds(),node.getMode(),
                node.getStatus(), node.getExecutability(), node.getTestType(), node.getAttrIndexes(),node.getParamIndexes(),node.getBpIndexes(),node.getExtraIndexes()
                );
    }

    public TestNode() {
        this((short) 1, -1, "");
    }

    public TestNode(short type, int UID, String name) {
        // Default values: result -1, level 1, empty attributes, index -1, zero test cases,
        // priority -1, and an empty defect list.
        this(type, UID, name, (short) -1, (short) 1, new HashMap(), -1, 0, (short) -1, 0, 0, 0,new ArrayList());
    }


    public TestNode(short type, int UID, String name, short result, short level,
                    HashMap attributes,
                    int index, int nbTestcases, short priority, int subtestCount, int repeatCount, int nbDefects, ArrayList defectIds) {

        // Further default values: mode 0, status 10, executability 0, test type 0, and fresh
        // zero-filled index arrays.
        this (type, UID, name, result, level,
                attributes,
                index, nbTestcases, priority, subtestCount, repeatCount, nbDefects, defectIds,
                (short) 0, (short) 10, (short) 0, 0,
                new int[NodeTables.attributeFields.length],new int[NodeTables.paramFields.length],new int[AppContext.statusIds.size()],new int[NodeTables.extraFields.length]
                );
    }

    public TestNode(short type, int UID, String name, short result, short level,
                HashMap attributes,
                int index,
                int nbTestcases, short priority, int subtestCount, int repeatCount, int nbDefects, ArrayList defectIds,
                short mode,short status, short executability,
                int testType,int[] childrenList, int[] paramList, int[] bpList, int[] extraList
                ) {

        super(type, UID, name, level);

        this.attributes = attributes;
        this.index = index;
        this.nbTestcases = nbTestcases;
        this.priority = priority;
        this.nbDefects = nbDefects;
        this.defectIds = defectIds;

        this.mode = mode;
        this.status = status;
        this.executability = executability;
        this.testType = testType;

        // State is always 1 after construction, whatever arguments are passed.
        this.state = 1;

        counter = 0;


        passed = 0;
        failed = 0;
        unknown = 0;
        notExecuted = 0;
        notApplicable=0;
        inconclusive = 0;
        // the result only applies to session testcase nodes
        if (type==7) {
            this.setResult(result);
        }
        this.subtestCount = subtestCount;
        this.repeatCount = repeatCount;

        flagged = false;
        retries = 0;

        // The parameter named childrenList is stored as the attribute indexes.
        attrIndexes = childrenList;
        paramIndexes = paramList;
        bpIndexes = bpList;
        extraIndexes = extraList;
    }


    //getters/setters
    public HashMap getAttributes() {
        // Each of these getters emits a trace at level 4 on every call.
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "getting attribute hashmap...");
        return attributes;
    }



    public int getIndex() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "getting index...");
        return index;
    }

    public ArrayList getDefectIds() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "getting defect Ids...");
        return defectIds;
    }

    public int getNbTestcases() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "getting nbTestcases...");
        return nbTestcases;
    }

    public short getPriority() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "getting priority...");
        return priority;
    }

    public short getStatus() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[node data     ]  ", "getting status...");
        return status;
    }

    public short getExecutability() {

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[node data     ]  ", "getting executability...");
        return executability;
    }

    public int getTestType() {

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[node data     ]  ", "getting test type...");
        return testType;
    }

    public int getNbDefects() {
        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "getting nbDefects...");
        return nbDefects;
    }

    public int[] getAttrIndexes() {
        return attrIndexes;
    }
    public int[] getParamIndexes() {
        return paramIndexes;
    }
    public int[] getBpIndexes() {
        return bpIndexes;
    }
    public int[] getExtraIndexes() {
        return extraIndexes;
    }

    public short getMode() {
        return mode;
    }

    public int getSubtestCount() {
        return subtestCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * When several flags are 1, precedence is passed, failed, unknown, not executed, not
     * applicable, then inconclusive; a counter above 1 is ignored because only an exact value of 1
     * matches.
     */
    public short getResult() {
        if (passed ==1) return 1;
        if (failed ==1) return 2;
        if (unknown ==1) return 6;
        if (notExecuted ==1) return 0;
        if (notApplicable ==1) return 4;
        if (inconclusive ==1) return 3;
        return -1;
    }

    /**
     * Codes 0, 1, 2, 3, 4 and 6 set exactly one flag and clear the rest; any other code, such as
     * -1 or 8, leaves the flags unchanged. For example, setResult(2) sets failed to 1, and
     * getResult then returns 2.
     */
    public void setResult(short result) {

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "setting result...");
        switch (result) {
            case 0: passed = 0; failed = 0; unknown = 0; notExecuted = 1; notApplicable=0; inconclusive = 0; break;
            case 3: passed = 0; failed = 0; unknown = 0; notExecuted = 0; notApplicable = 0; inconclusive = 1; break;
            case 1: passed = 1; failed = 0; unknown = 0; notExecuted = 0; notApplicable=0; inconclusive = 0; break;
            case 2: passed = 0; failed = 1; unknown = 0; notExecuted = 0; notApplicable=0; inconclusive = 0; break;
            case 4: passed = 0; failed = 0; unknown = 0;  notExecuted = 0; notApplicable=1;inconclusive = 0;break;

            case 6: passed = 0; failed = 0; unknown = 1; notExecuted = 0; notApplicable=0;inconclusive = 0;break;

        }
    }

    //methods
    @Override
    public String toString() {
    // Types 2 and 3 show the name only; type 7 with a non-null prefix shows "[<prefix>12] 3.
    // Login" for id 12, index 3 and name Login; other types with a prefix omit the index, and
    // those with a null prefix fall through to the name.
    if (this.type != 3 && this.type != 2) {
        if (getIdPrefix(this.type) != null) {
            if (this.type == 7) {
                return "[" + getIdPrefix(this.type) + this.id + "] " + this.index + ". " + this.name;
            }
            return "[" + getIdPrefix(this.type) + this.id + "] " + this.name;
        }
    }
    else if (this.type == 3 || this.type == 2) {
        return "" + this.name;
    }
    return this.name;
    }

    /**
     * Maps result codes to short JSON tokens and also accepts -1 and 8, which setResult does not;
     * an unrecognized code is traced at level 2 and mapped to "no_result".
     */
    public static String toJsonCode(short resultCode) {

        CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[test node data]  ", "converting result " + resultCode + " to json string...");
        String result;

        if (resultCode==1) result = "s";
        else if (resultCode==2) result = "f";
        else if (resultCode==6) result = "u";
        else if (resultCode==3) result = "i";
        else if (resultCode==0) result = "ne";
        else if (resultCode==4) result = "na";
        else if (resultCode==-1) result = "no";
        else if (resultCode==8) result = "m";
        else {
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[test node data]  ", "result not identified: " + resultCode);
            result = "no_result";
        }



        return result;
    }

    /**
     * The shallow-copy rules of the copy constructor apply to all three copying methods.
     */
    public TestNode duplicate() {
        return new TestNode(this);
    }

    @Override
    public ExportScope copy() {
        return duplicate();
    }

    @Override
    public Object clone() {
        return this.duplicate();
    }


}
