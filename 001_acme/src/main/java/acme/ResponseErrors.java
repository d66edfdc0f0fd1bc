package acme;

import java.util.Vector;

/**
 * One Gherkin scenario (or scenario outline, or background) of a feature: its name, description,
 * tags, steps and example tables.
 */
class ResponseErrors
{
    String name;
    String description;
    Vector tags;
    Vector statements = new Vector();
    Vector examples = new Vector();
    boolean outline;
    boolean background;

    public ResponseErrors(String name, String description, Vector tags, boolean outline, boolean background)
    {
        this.name = name;
        this.description = description;
        this.tags = tags;
        this.outline = outline;
        this.background = background;
    }
}
