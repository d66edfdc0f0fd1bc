package acme;

/**
 * One object of the step XML of a testcase (see ObjectXml): its type (1 root, 14 operator,
 * 16 step, 17 parameters, 18 parameter, 19 checks, 20 check, the names of the "type" attribute)
 * with its operator or its description.
 */
public class ObjectItem
{
	private static final String[] TYPE_NAMES = {"root", "operator", "step", "parameters", "parameter", "checks", "check"};
	private static final short[] TYPES = {1, 14, 16, 17, 18, 19, 20};

	public final short type;
	public final StepOperator operator;
	public final String description;

	public ObjectItem(short type)
	{
		this(type, null, null);
	}

	public ObjectItem(short type, StepOperator operator)
	{
		this(type, operator, null);
	}

	public ObjectItem(short type, String description)
	{
		this(type, null, description);
	}

	private ObjectItem(short type, StepOperator operator, String description)
	{
		this.type = type;
		this.operator = operator;
		this.description = description;
	}

	/** the type of a "type" attribute value, -1 when unknown */
	public static short parseType(String name)
	{
		for (int i = 0; i < TYPE_NAMES.length; i++)
			if (TYPE_NAMES[i].equals(name))
				return TYPES[i];
		return -1;
	}
}
