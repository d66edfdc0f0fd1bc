package acme;

import java.util.Comparator;

class RankedPairComparator implements Comparator {

    final SimilarityService owner;

    RankedPairComparator(SimilarityService owner) {
        super();

        this.owner = owner;
    }

    public int compareRanks(SimilarItem pair1, SimilarItem pair2) {
        return pair2.c - pair1.c;
    }

    @Override
    public int compare(Object pair1, Object pair2) {
        return this.compareRanks((SimilarItem) pair1, (SimilarItem) pair2);
    }

}
