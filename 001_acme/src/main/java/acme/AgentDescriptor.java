package acme;

/** a category of a campaign as the result presetting reads it: id, name and its launcher jar */
public class AgentDescriptor
{
	public int id;
	public String name;
	public String jarName;

	public AgentDescriptor(int id, String name, String jarName)
	{
		this.id = id;
		this.name = name;
		this.jarName = jarName;
	}

	public String toString()
	{
		return id + ":" + name + "(" + jarName + ")";
	}

	public int getId()
	{
		return id;
	}

	public String getCategoryName()
	{
		return name;
	}

	public String getJarName()
	{
		return jarName;
	}
}
