/*
 * A package-private holder of an id, a name and an untyped List.
 */
package acme;

import java.util.List;

class ItemRecord {
    int id;
    String name;
    List items;
}
