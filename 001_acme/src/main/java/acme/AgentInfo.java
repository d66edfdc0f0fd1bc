/*
 * Immutable pair of an agent's numeric id and name; toString renders it as "agent <id>/<name>",
 * for example "agent 7/build01".
 */
package acme;

/**
 * Identification of an agent: its id and name.
 */
public class AgentInfo
{
    private final int id;
    private final String name;

    public AgentInfo(int id,
                     String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "agent " + id + "/" + name;
    }
}
