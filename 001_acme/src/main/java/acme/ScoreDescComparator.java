/*
 * Sorts SimilarItem objects from highest to lowest score; any other element type fails the cast in
 * compare.
 */
package acme;

import java.util.Comparator;

/**
 * Orders similar items by descending percentage score.
 */
class ScoreDescComparator implements Comparator
 {
 	final TestCaseIndex owner;

 	ScoreDescComparator(TestCaseIndex owner) {
 		this.owner = owner;
 	}

 	public int compareByScore(SimilarItem o1, SimilarItem o2) {
 		// A positive result puts o2 first, e.g. 80 - 60 = 20.
 		return o2.score - o1.score;
 	}

 	public int compare(Object o1, Object o2) {
 		return compareByScore((SimilarItem)o1, (SimilarItem)o2);
 	}
 }
