package acme;

import java.util.Vector;

/**
 * One Gherkin step of a scenario: the matched statement id (-1 when none), its type (1 Given,
 * 2 When, 3 Then), the keyword as written and the values captured from the step text.
 */
class GherkinStatement
{
    int id;
    int type;
    String typeStr;
    Vector values;

    public GherkinStatement(int id, int type, String typeStr, Vector values)
    {
        this.id = id;
        this.type = type;
        this.typeStr = typeStr;
        this.values = values;
    }
}
