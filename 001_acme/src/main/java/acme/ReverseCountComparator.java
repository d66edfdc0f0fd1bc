/*
 * Orders SimilarItem objects by descending score, so higher-scoring items sort first.
 */
package acme;

import java.util.Comparator;

class ReverseCountComparator implements Comparator {

    final SimilarObjectFinder finder;

    ReverseCountComparator(SimilarObjectFinder similarobjectfinder) {
      finder = similarobjectfinder;
    }

    public int compareItems(SimilarItem similaritem, SimilarItem similaritem1) {
      // Subtraction reverses order: scores 5 and 9 give 4, placing 9 first.
      return similaritem1.score - similaritem.score;

    }

    @Override
    public int compare(Object obj, Object obj1) {
      return compareItems((SimilarItem)obj, (SimilarItem)obj1);
    }

}
