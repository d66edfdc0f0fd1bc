package acme;

import java.util.Vector;

/**
 * One Gherkin feature: its name, description, tags and scenarios.
 */
class ProcedureRecord
{
    String name;
    String description;
    Vector tags;
    Vector scenarios = new Vector();

    public ProcedureRecord(String name, String description, Vector tags)
    {
        this.name = name;
        this.description = description;
        this.tags = tags;
    }
}
