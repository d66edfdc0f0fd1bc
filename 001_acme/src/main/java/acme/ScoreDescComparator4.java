/*
 * Orders Integer keys by their Integer values in the given map, highest value first, by
 * subtracting the first key's value from the second's.
 */
package acme;

import java.util.Comparator;
import java.util.Map;

class ScoreDescComparator4 implements Comparator
{
	final SimilarityIndex owner;
	final Map scores;

	ScoreDescComparator4(SimilarityIndex owner, Map scores)
	{
		this.owner=owner;
		this.scores=scores;
	}


	public int compareByScore(Integer a, Integer b) {
		return ((Integer)scores.get(b))-((Integer)scores.get(a));
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByScore((Integer)o1, (Integer)o2);
	}
}
