package acme;

/**
 * A project (product, milestone, scope...) of a third-party tracker: its key, display name and id.
 */
public class ProjectInfo implements Comparable
{
	public String key;
	public String name;
	public int id;

	public ProjectInfo(String key, String name)
	{
		this.key = key;
		this.name = name;
	}

	public ProjectInfo(String key, String name, int id)
	{
		this(key, name);
		this.id = id;
	}

	public int compareTo(Object other)
	{
		return name.compareTo(((ProjectInfo) other).name);
	}

	public String toString()
	{
		return name;
	}
}
