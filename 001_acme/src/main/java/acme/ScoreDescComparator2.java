/*
 * Sorts Integer keys by their Integer value in the map p, larger values first.
 */
package acme;

import java.util.Comparator;
import java.util.Map;

class ScoreDescComparator2 implements Comparator {
    final Map scores;
    final TestCaseIndex owner;

    ScoreDescComparator2(TestCaseIndex owner, Map p) {
        this.owner = owner;
        scores = p;
    }
    public int compareScores(Integer obr, Integer obr0) {
        // Each compared key must map to a non-null Integer, or unboxing throws.
        return ((Integer) scores.get(obr0)).intValue() - ((Integer) scores.get(obr)).intValue();
    }
    @Override
    public int compare(Object a, Object b) {
        return compareScores((Integer) a, (Integer) b);
    }
}
