/*
 * Orders SimilarItem pairs by score, with the highest score first, for the similarity service.
 */
package acme;

import java.util.Comparator;

class RankedPairComparator implements Comparator {

    final SimilarityService owner;

    RankedPairComparator(SimilarityService owner) {
        super();

        this.owner = owner;
    }

    public int compareRanks(SimilarItem pair1, SimilarItem pair2) {
        // For scores 2 and 9, compare returns 9-2=7, placing the score-9 pair first.
        return pair2.score - pair1.score;
    }

    @Override
    public int compare(Object pair1, Object pair2) {
        return this.compareRanks((SimilarItem) pair1, (SimilarItem) pair2);
    }

}
