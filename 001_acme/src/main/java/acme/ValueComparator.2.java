/*
 * Orders Integer keys by the Integer values a map holds for them, largest first, by subtracting
 * the two values; a key absent from the map fails when its null value is unboxed.
 */
package acme;

import java.util.Comparator;
import java.util.Map;

class ValueComparator implements Comparator {
    
    final Map values;
    final MoreLikeThisIndex index;
    
    // sorts keys by descending mapped value
    public int compareValues(Integer i1, Integer i2) {
        return ((Integer)values.get(i2)).intValue() - 
               ((Integer)values.get(i1)).intValue();
    }

    ValueComparator(MoreLikeThisIndex morelikethisindex, Map inputValues) {
        
        super();
        index = morelikethisindex;
        values = inputValues;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareValues((Integer)o1,(Integer)o2);
    }
}
