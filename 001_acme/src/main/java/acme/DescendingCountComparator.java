/*
 * Orders SimilarItem objects by score, highest first, for the standard sorting methods; compare
 * casts both arguments and delegates to compareCounts.
 */
package acme;

import java.util.Comparator;

class DescendingCountComparator implements Comparator {

  final SimilarityIndex owner;

  DescendingCountComparator( SimilarityIndex p_owner )
  {
      owner = p_owner;
  }

  // :DescendingCountComparator:compareCounts BEGIN
  public int compareCounts( SimilarItem si1, SimilarItem si2 )
  {
      // Scores 5 and 3 give 3 - 5 = -2, so 5 sorts first.
      return si2.score - si1.score;
  }
  // :DescendingCountComparator:compareCounts END

  // :Comparator:compare BEGIN
  public int compare( Object o1, Object o2 ) {
      return compareCounts( (SimilarItem) o1, (SimilarItem) o2 );
  }
  // :Comparator:compare END

} // class DescendingCountComparator
