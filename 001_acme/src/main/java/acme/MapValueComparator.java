/*
 * Orders Integer keys by their values in the supplied map, with the largest value first, for use
 * in sorting keys.
 */
package acme;

import java.util.Comparator;
import java.util.Map;

class MapValueComparator implements Comparator {

    final Map values;
    final SimilarityService outer;

    MapValueComparator(SimilarityService outer, Map values) {
        super();

        this.outer = outer;

        this.values = values;
    }

    // sorts keys by descending mapped value
    public int compareValues(Integer key1, Integer key2) {

        // Reversed subtraction gives descending order: with values 5 for key A and 3 for key B,
        // compare(A, B) returns 3-5=-2, so A sorts first; a key absent from the map causes a
        // NullPointerException on unboxing.
        return (Integer) values.get(key2) - (Integer) values.get(key1);
    }

    @Override
    public int compare(Object key1, Object key2) {
        return this.compareValues((Integer) key1, (Integer) key2);
    }

}
