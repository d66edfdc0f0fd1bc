/*
 * Orders SimilarItem pairs by score, with the highest score first.
 */
package acme;

import java.util.Comparator;

class PairCountComparator implements Comparator {

    final SimilarityIndex owner;

    PairCountComparator(SimilarityIndex owner) {
        super();

        this.owner = owner;
    }

    public int compareCounts(SimilarItem pair1, SimilarItem pair2) {
        // For scores 7 and 4, compare returns 4-7=-3, placing the score-7 pair first.
        return pair2.score - pair1.score;
    }

    @Override
    public int compare(Object pair1, Object pair2) {
        return this.compareCounts((SimilarItem) pair1, (SimilarItem) pair2);
    }

}
