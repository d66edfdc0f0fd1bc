package acme;

/**
 * The columns a test node (TestNode) keeps an index for: the kinds of test attributes, the kinds
 * of testcase parameters and the node's own extra fields.
 */
public class NodeTables
{
	public static final String[] attributeFields = {"boolean", "integer", "string"};
	public static final String[] paramFields = {"boolean", "integer", "string"};
	public static final String[] extraFields = {"priority", "status", "executability", "testType"};
}
