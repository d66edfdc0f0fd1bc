/*
 * Holds an object's name, description and keyword vector, stored as given, plus a results vector
 * that starts empty for each instance.
 */
package acme;

import java.util.Vector;

class ObjectDescriptor
{
    String name;
    String description;
    Vector keywords;
    Vector results = new Vector();

    public ObjectDescriptor(String name, String description, Vector keywords)
    {
        this.name = name;
        this.description = description;
        this.keywords = keywords;
        results = new Vector();
    }
}
