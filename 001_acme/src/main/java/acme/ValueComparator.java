/*
 * Orders Integer keys of a map by their mapped Integer values, largest first.
 */
package acme;

import java.util.Comparator;
import java.util.Map;

//sorts keys by descending value
class ValueComparator implements Comparator {
    final Map valueMap;
    final Object owner;

    ValueComparator(Object owner, Map valueMap) {
        this.owner = owner;
        this.valueMap = valueMap;
    }

    /**
     * Returns the second key's value minus the first's; e.g. with map {1→5, 2→9}, compare(1,2)
     * gives 9−5=4, so key 2 sorts first, and equal values give 0.
     */
    public int compareValues(Integer val1, Integer val2) {
      int val1i = ((Integer) valueMap.get(val2)).intValue();
      int val2i = ((Integer) valueMap.get(val1)).intValue();
      return val1i - val2i;
    }

    @Override
    public int compare(Object val1, Object val2) {
      return compareValues((Integer)val1, (Integer)val2);
    }
}
