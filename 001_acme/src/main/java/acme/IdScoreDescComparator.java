/*
 * Orders Integer ids by their Integer score in the given map, highest score first.
 */
package acme;

import java.util.Comparator;
import java.util.Map;

class IdScoreDescComparator implements Comparator {
    final Map scores;
    final SimilarObjectFinder owner;

    IdScoreDescComparator(SimilarObjectFinder owner, Map s) {
        this.owner = owner;
        scores = s;
    }
    public int compareScores(Integer sa0, Integer sa1) {
        // Every compared id must be a key in scores, or unboxing its missing value fails.
        return ((Integer) scores.get(sa1)).intValue() - ((Integer) scores.get(sa0)).intValue();
    }
    @Override
    public int compare(Object a, Object b) {
        return compareScores((Integer) a, (Integer) b);
    }
}
