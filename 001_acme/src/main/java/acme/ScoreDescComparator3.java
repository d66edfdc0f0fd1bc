/*
 * Sorts SimilarItem objects by descending score, so the highest score comes first; the stored
 * owner index plays no part in the comparison.
 */
package acme;

import java.util.Comparator;

class ScoreDescComparator3 implements Comparator
{
    final TestCaseIndex owner;

    public int compareScores(SimilarItem score1, SimilarItem score2)
    {
        return score2.score - score1.score;
    }

    ScoreDescComparator3(TestCaseIndex owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object obj1,
                       Object obj2)
    {
        return compareScores((SimilarItem) obj1, (SimilarItem) obj2);
    }
}
