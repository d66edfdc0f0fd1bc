package acme;

/**
 * The operator joining the checks of a step (0 = AND, 1 = OR), written in the step XML under its name.
 */
public class StepOperator
{
	private static final String[] NAMES = {"AND", "OR"};

	private final short id;

	public StepOperator(short id)
	{
		this.id = id;
	}

	public short getId()
	{
		return id;
	}

	public static String formatId(short id)
	{
		return NAMES[id];
	}

	public static short parseId(String name)
	{
		return (short) java.util.Arrays.asList(NAMES).indexOf(name.toUpperCase());
	}
}
