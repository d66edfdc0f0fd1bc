/*
 * Orders SimilarItem objects by score, highest first, through the raw Comparator interface;
 * compare casts both arguments, so any other type throws ClassCastException.
 */
package acme;

import java.util.Comparator;

/**
* Sorts items by descending count.
*/
class DescendingCountComparator2 implements Comparator
{
	final SimilarityService owner;

	DescendingCountComparator2 (SimilarityService service)
	{
		owner = service;
	}
	
	public int compareCounts (SimilarItem first, SimilarItem second)
	{
	    return (second.score - first.score);
	}

  @Override
  public int compare (Object a, Object b)
  {
    return compareCounts ((SimilarItem)a, (SimilarItem)b);
  }
}
