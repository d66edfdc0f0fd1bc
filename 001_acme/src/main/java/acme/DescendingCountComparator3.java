package acme;

import java.util.Comparator;

/**
 *  Orders counted items by descending count.
 */
class DescendingCountComparator3
    implements Comparator
{
  final CountedItemRanking owner;

  DescendingCountComparator3( CountedItemRanking owner )
  {
    this.owner = owner;
  }

  public int compareByCountDesc( CountedItem item1, CountedItem item2 )
  {
    // Larger counts come first. Counts 5 and 3 give 3 - 5 = -2, so the 5 sorts ahead.
    return item2.count - item1.count;
  }

  @Override
  public int compare( Object obj1, Object obj2 )
  {
    return compareByCountDesc( (CountedItem) obj1, (CountedItem) obj2 );
  }
}
