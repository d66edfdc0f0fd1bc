package acme;

import java.util.HashSet;
import java.util.Set;

/**
 * The codes AppContext.acceptsCode lets through once a filter is set.
 */
public class CodeFilter
{
	private final Set<Integer> codes = new HashSet<Integer>();

	public CodeFilter(int... codes)
	{
		for (int code : codes)
			this.codes.add(code);
	}

	public boolean accepts(int cd)
	{
		return codes.contains(cd);
	}
}
