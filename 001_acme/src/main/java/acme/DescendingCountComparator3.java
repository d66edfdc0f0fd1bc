/*
 * Sorts SimilarItem objects by score, highest first, through a raw Comparator.
 */
package acme;

import java.util.Comparator;

/**
 *  Orders counted items by descending count.
 */
class DescendingCountComparator3
    implements Comparator
{
  final MoreLikeThisIndex owner;

  DescendingCountComparator3( MoreLikeThisIndex owner )
  {
    this.owner = owner;
  }

  public int compareByCountDesc( SimilarItem item1, SimilarItem item2 )
  {
    // Scores 3 and 7 give 7 - 3 = 4, so the item scoring 7 sorts first.
    return item2.score - item1.score;
  }

  @Override
  public int compare( Object obj1, Object obj2 )
  {
    return compareByCountDesc( (SimilarItem) obj1, (SimilarItem) obj2 );
  }
}
