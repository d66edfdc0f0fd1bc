package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an in-memory Lucene index over all test cases and answers find-similar queries:
 * a MoreLikeThis match on the test description weighted 70% via normalized Lucene scores
 * plus a Jaro-Winkler name similarity weighted 30%.
 *
 * <p>The index is cached in memory and rebuilt after {@link #REBUILD_INTERVAL_MS}.
 */
public class MoreLikeThisIndex
{
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms. Test case changes reach searches only after the
     * next rebuild.
     */
    private static final long REBUILD_INTERVAL_MS = 5L * 60L * 1000L;

    private static final MoreLikeThisIndex INSTANCE = new MoreLikeThisIndex();

    private final Object lock = new Object();
    /**
     * Both fields are volatile so the unlocked check in getIndex sees a rebuild done by another
     * thread; lock lets only one thread rebuild at a time.
     */
    private volatile Directory index;
    private volatile long indexBuiltAt = 0L;
    private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

    public static MoreLikeThisIndex getInstance()
    {
        return INSTANCE;
    }

    private MoreLikeThisIndex()
    {
    }

    /**
     * Finds test cases similar to the test case with the given id.
     * 
     * @param testcaseId the source test case
     * @param maxResults the maximum number of results to return
     * @return matches ordered best first (never includes the source test case)
     */
    public List findSimilarById(int testcaseId,
                                int maxResults)
    {
        // A null directory means no build has succeeded yet, and callers then get an empty list
        // instead of an error.
        Directory dir = getIndex();
        if (dir == null)
        {
            return new ArrayList();
        }

        List results = new ArrayList();
        // A rebuild assigns a new directory and leaves this one as it is, so this reader keeps a
        // consistent view.
        try (IndexReader reader = DirectoryReader.open(dir))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // locate the source document to obtain its name for the name-similarity factor
            TopDocs sourceHits = searcher.search(new TermQuery(new Term("id", String.valueOf(testcaseId))), 1);
            // An id that is unknown, or was added after the last rebuild, yields no results.
            if (sourceHits.scoreDocs.length == 0)
            {
                return results;
            }
            int sourceDocId = sourceHits.scoreDocs[0].doc;
            String        sourceName = searcher.doc(sourceDocId).get("name");

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[]
            { "description" });

            // accept terms occurring once in a single document, ignore one-letter words
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            // fetch one extra: the source test case itself is usually among the hits
            TopDocs topDocs = searcher.search(mlt.like(sourceDocId), maxResults + 1);
            if (topDocs.scoreDocs.length == 0)
            {
                return results;
            }
            // Hits come best first, so every ratio below falls in 0..1. The top hit is usually the
            // source itself, so the ratio is relative to its self-match.
            float maxScore = topDocs.scoreDocs[0].score;

            for (ScoreDoc scoreDoc : topDocs.scoreDocs)
            {
                if (scoreDoc.doc == sourceDocId)
                {
                    continue;
                }
                Document        doc = searcher.doc(scoreDoc.doc);
                // Ids are indexed as decimal strings, and a non-numeric one throws
                // NumberFormatException here.
                int         hitId = Integer.parseInt(doc.get("id"));
                String hitName = doc.get("name");

                double documentSimilarity = maxScore <= 0.0F ? 0.0 : scoreDoc.score / maxScore;
                double nameSimilarity = similarity.apply(sourceName != null ? sourceName : "", hitName != null ? hitName : "").doubleValue();
                // Example: document 0.8 and name 0.5 give round(100 × (0.56 + 0.15)) = 71.
                int      score = (int) Math.round(100.0 * (0.70 * documentSimilarity + 0.30 * nameSimilarity));

                if (score >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                {
                    results.add(new SimilarItem(hitId, hitName, score));
                }
            }
            Collections.sort(results, new DescendingCountComparator3(this));
            // Needed when the source was not among the hits, because then all maxResults + 1 hits
            // may have passed the threshold.
            if (results.size() > maxResults)
            {
                results = results.subList(0, maxResults);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Hits gathered before the failure are dropped along with the rest.
            return new ArrayList();
        }
        return results;
    }

    /**
     * Finds test cases similar to the test case with the given id (default result count).
     */
    public List findSimilarById(int testcaseId)
    {
        return findSimilarById(testcaseId, 10);
    }

    /**
     * Finds test cases similar to the supplied test case content.
     */
    public List findSimilarByText(String sourceName,
                                  String sourceTitle,
                                  String sourceDescription,
                                  int maxResults)
    {
        Directory dir = getIndex();
        if (dir == null)
        {
            return new ArrayList();
        }

        List results = new ArrayList();
        try (IndexReader reader = DirectoryReader.open(dir))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[]
            { "description" });

            // same thresholds as findSimilarById()
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            // Title and description are matched together against indexed descriptions only; the
            // name feeds only the name factor. The space keeps the last title word apart from the
            // first description word.
            String sourceDescText = stripMarkup(sourceTitle) + " " + stripMarkup(sourceDescription);
            // There is no source document to exclude, so exactly maxResults hits are fetched. An
            // identical indexed test case is returned like any other hit.
            TopDocs topDocs = searcher.search(mlt.like("description", new StringReader(sourceDescText)), maxResults);
            if (topDocs.scoreDocs.length == 0)
            {
                return results;
            }
            // The best hit always gets document similarity 1.0 when its score is positive.
            float maxScore = topDocs.scoreDocs[0].score;
            for (ScoreDoc scoreDoc : topDocs.scoreDocs)
            {
                Document        doc = searcher.doc(scoreDoc.doc);
                int         hitId = Integer.parseInt(doc.get("id"));
                String hitName = doc.get("name");

                double documentSimilarity = maxScore <= 0.0F ? 0.0 : scoreDoc.score / maxScore;
                double nameSimilarity = similarity.apply(sourceName != null ? sourceName : "", hitName != null ? hitName : "").doubleValue();
                int      score = (int) Math.round(100.0 * (0.70 * documentSimilarity + 0.30 * nameSimilarity));

                if (score >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                {
                    results.add(new SimilarItem(hitId, hitName, score));
                }
            }
            Collections.sort(results, new DescendingCountComparator3(this));
            if (results.size() > maxResults)
            {
                results = results.subList(0, maxResults);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return new ArrayList();
        }
        return results;
    }

    public List findSimilarByText(String sourceName,
                                  String sourceTitle,
                                  String sourceDescription)
    {
        return findSimilarByText(sourceName, sourceTitle, sourceDescription, 10);
    }

    /**
     * Computes a score for every pair of test cases of the supplied set, using the same
     * 70% MoreLikeThis + 30% name similarity factors as {@link #findSimilarById(int, int)};
     * the MoreLikeThis part of a pair is the mean of both orientation ratios. Only test
     * cases having at least one pair that reaches
     * {@code AppContext.applicationPropsAlt.getSimilarityMinScorePercent()} are kept;
     * every pair among them is listed in both orientations, and each of them is paired
     * with itself at 100.
     * 
     * <p>The scores reflect relevance <b>within the supplied set</b>, not only against the
     * global index.</p>
     * 
     * @param testcaseIds the ids of the test cases whose mutual similarity is wanted
     * @return the pairs of the kept test cases in input order, or an empty list if no
     *         test case qualifies
     */
    public List findSimilarPairs(List testcaseIds)
    {
        List result = new ArrayList();
        // Fewer than two ids can form no pair.
        if (testcaseIds == null || testcaseIds.size() < 2)
        {
            return result;
        }

        Directory dir = getIndex();
        if (dir == null)
        {
            return result;
        }

        // per parent: its name and its id -> score map over the global index
        // (limited to the set itself, self-match included to capture the self score)
        Map namesById = new HashMap();
        Map scoreMaps = new HashMap();
        Map selfScores = new HashMap();

        try (IndexReader reader = DirectoryReader.open(dir))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // filter query matching the id-term of any parent of the set
            BooleanQuery.Builder bqb = new BooleanQuery.Builder();
            for (Integer parentId : (List<Integer>) testcaseIds)
            {
                bqb.add(new TermQuery(new Term("id", String.valueOf(parentId))), BooleanClause.Occur.SHOULD);
            }
            // Since every clause is SHOULD, requiring one match makes this a plain OR over the
            // ids.
            bqb.setMinimumNumberShouldMatch(1);
            BooleanQuery setFilter = bqb.build();

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[]
            { "description" });
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            for (Integer parentId : (List<Integer>) testcaseIds)
            {
                TopDocs sourceHits = searcher.search(new TermQuery(new Term("id", String.valueOf(parentId))), 1);
                if (sourceHits.scoreDocs.length == 0)
                {
                    continue;
                }
                int    sourceDocId = sourceHits.scoreDocs[0].doc;
                String sourceName = searcher.doc(sourceDocId).get("name");
                namesById.put(parentId, sourceName);

                Query  likeQuery = mlt.like(sourceDocId);
                // As a FILTER the set query limits hits to the set without adding to their scores,
                // so they stay comparable with the self score.
                BooleanQuery combined = new BooleanQuery.Builder().add(likeQuery, BooleanClause.Occur.MUST).add(setFilter, BooleanClause.Occur.FILTER).build();
                // As many hits as ids, enough for every indexed member of the set, the source
                // included.
                TopDocs hits = searcher.search(combined, testcaseIds.size());

                Map scoreMap = new HashMap();
                for (ScoreDoc scoreDoc : hits.scoreDocs)
                {
                    int hitId = Integer.parseInt(searcher.doc(scoreDoc.doc).get("id"));
                    if (hitId == parentId.intValue())
                    {
                        // The self score is the denominator in similarityRatio. When it is
                        // missing, every ratio from this source is 0.
                        selfScores.put(parentId, scoreDoc.score);
                    }
                    else
                    {
                        scoreMap.put(hitId, scoreDoc.score);
                    }
                }
                scoreMaps.put(parentId, scoreMap);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return new ArrayList();
        }

        // score of each unordered pair, stored in both orientations
        Map pairScores = new HashMap();
        for (int i=0; i<testcaseIds.size(); i++)
        {
            int idA = ((Integer) testcaseIds.get(i)).intValue();
            // Ids absent from the index have no name entry and take part in no pair.
            if (!namesById.containsKey(idA))
            {
                continue;
            }
            for (int j=i+1; j<testcaseIds.size(); j++)
            {
                int idB = ((Integer) testcaseIds.get(j)).intValue();
                if (!namesById.containsKey(idB))
                {
                    continue;
                }
                // Averaging both directions makes the score symmetric. For example, ratios 0.9 and
                // 0.5 give 0.7.
                double documentSimilarity = (similarityRatio(scoreMaps, selfScores, idA, idB) + similarityRatio(scoreMaps, selfScores, idB, idA)) / 2.0;
                double nameSimilarity     = similarity.apply(
                        namesById.get(idA) != null ? (CharSequence) namesById.get(idA) : "",
                        namesById.get(idB) != null ? (CharSequence) namesById.get(idB) : "").doubleValue();

                // Example: 0.7 and name 0.6 give round(100 × (0.49 + 0.18)) = 67.
                int score = (int) Math.round(100.0 * (0.70 * documentSimilarity + 0.30 * nameSimilarity));
                putScore(pairScores, idA, idB, score);
                putScore(pairScores, idB, idA, score);
            }
        }

        // filter BEFORE listing: only parents that have at least one qualifying pair
        Set qualifying = new HashSet();
        for (Integer parentId : (List<Integer>) testcaseIds)
        {
            if (!namesById.containsKey(parentId))
            {
                continue;
            }
            Map scoreMap = (Map) pairScores.get(parentId);
            // Null when this was the only indexed id of the set.
            if (scoreMap == null)
            {
                continue;
            }
            for (Integer score : (Collection<Integer>) scoreMap.values())
            {
                if (score.intValue() >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                {
                    qualifying.add(parentId);
                    break;
                }
            }
        }

        for (int i=0; i<testcaseIds.size(); i++)
        {
            int idA = ((Integer) testcaseIds.get(i)).intValue();
            if (!qualifying.contains(idA))
            {
                continue;
            }
            // j starts at i so each kept id is also paired with itself.
            for (int j=i; j<testcaseIds.size(); j++)
            {
                int idB = ((Integer) testcaseIds.get(j)).intValue();
                if (!qualifying.contains(idB))
                {
                    continue;
                }
                // Any two distinct named ids were scored in the first pass, so this lookup is
                // never null here. A pair below the threshold is still listed when both of its ids
                // qualify.
                int score = (idA == idB) ? 100 : ((Integer) ((Map) pairScores.get(idA)).get(idB)).intValue();
                result.add(new SimilarPair(idA, (String) namesById.get(idA), idB, (String) namesById.get(idB), score));
                if (idA != idB)
                {
                    // symmetric counterpart, listed right after the first orientation
                    result.add(new SimilarPair(idB, (String) namesById.get(idB), idA, (String) namesById.get(idA), score));
                }
            }
        }
        return result;
    }

    /**
     * Returns the ids of the supplied set whose best combined MoreLikeThis +
     * Jaro-Winkler match against the other test cases of the set reaches
     * {@code AppContext.applicationPropsAlt.getSimilarityMinScorePercent()}.
     * Of those, at most {@code topCount} best ones are returned, kept in the input
     * order. Ids that are not indexed are not returned.
     * 
     * @param testcaseIds the parent ids
     * @param topCount    the maximum number of ids
     * @return the qualifying ids; empty when none qualifies
     */
    public List findTopSimilarIds(List testcaseIds,
                                  int topCount)
    {
        List top = new ArrayList();
        if (testcaseIds == null || testcaseIds.size() < 2)
        {
            return top;
        }

        Directory dir = getIndex();
        if (dir == null)
        {
            return top;
        }

        // The threshold is read once, so all ids of one call are judged alike.
        int minScorePercent = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();
        Map scores = new HashMap();
        try (IndexReader reader = DirectoryReader.open(dir))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // filter limited to the ids of the set
            List termsInSet = new ArrayList();
            for (Integer parentId : (List<Integer>) testcaseIds)
            {
                termsInSet.add(new BytesRef(String.valueOf(parentId)));
            }
            // Used as a FILTER, it restricts hits to the set and adds nothing to scoring.
            TermInSetQuery setFilter = new TermInSetQuery("id", termsInSet);

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[]
            { "description" });
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            for (Integer parentId : (List<Integer>) testcaseIds)
            {
                TopDocs sourceHits = searcher.search(new TermQuery(new Term("id", String.valueOf(parentId))), 1);
                if (sourceHits.scoreDocs.length == 0)
                {
                    continue;
                }
                int    sourceDocId = sourceHits.scoreDocs[0].doc;
                String sourceName = searcher.doc(sourceDocId).get("name");

                BooleanQuery combined = new BooleanQuery.Builder().add(mlt.like(sourceDocId), BooleanClause.Occur.MUST).add(setFilter, BooleanClause.Occur.FILTER).build();
                // At most 21 hits, the item plus up to 20 partners, so in a larger set only the
                // best-scored partners are considered.
                TopDocs hits = searcher.search(combined, 21);
                if (hits.scoreDocs.length == 0)
                {
                    continue;
                }

                // the strongest partner decides whether the item itself is similar
                float maxScore = hits.scoreDocs[0].score;
                for (ScoreDoc scoreDoc : hits.scoreDocs)
                {
                    // If the self-match is not among the hits, the top hit's score stays the
                    // normalizer.
                    if (scoreDoc.doc == sourceDocId)
                    {
                        maxScore = scoreDoc.score; // normalize on the self-match
                    }
                }
                // -1 means no partner, and it stays -1 when the item is its only hit.
                int bestPercent = -1;
                for (ScoreDoc scoreDoc : hits.scoreDocs)
                {
                    if (scoreDoc.doc == sourceDocId)
                    {
                        continue;
                    }
                    String hitName = searcher.doc(scoreDoc.doc).get("name");
                    // Capped at 1.0 because a partner may outscore the self-match.
                    double documentSimilarity = maxScore <= 0.0F ? 0.0 : Math.min(1.0, scoreDoc.score / maxScore);
                    double nameSimilarity     = similarity.apply(sourceName != null ? sourceName : "", hitName != null ? hitName : "").doubleValue();
                    int    score              = (int) Math.round(100.0 * (0.70 * documentSimilarity + 0.30 * nameSimilarity));
                    if (score > bestPercent)
                    {
                        bestPercent = score;
                    }
                }
                if (bestPercent >= minScorePercent)
                {
                    scores.put(parentId, bestPercent);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return top;
        }

        // the best matches, then an item list kept in the original order
        List rankedIds = new ArrayList(scores.keySet());
        Collections.sort(rankedIds, new ValueComparator(this, scores));
        // topCount must not be negative, or subList throws. 0 keeps none.
        Set  keptIds = new HashSet(rankedIds.subList(0, Math.min(topCount, rankedIds.size())));
        // Walking the input list keeps the caller's order instead of rank order. A repeated input
        // id is returned each time it appears.
        for (Integer parentId : (List<Integer>) testcaseIds)
        {
            if (keptIds.contains(parentId))
            {
                top.add(parentId);
            }
        }
        return top;
    }

    @SuppressWarnings("unchecked")
	private static void putScore(Map scoresById,
                                 int idA,
                                 int idB,
                                 int score)
    {
        // The inner map is created the first time idA is seen.
        Map scoreMap = (Map) scoresById.get(idA);
        if (scoreMap == null)
        {
            scoreMap = new HashMap();
            scoresById.put(idA, scoreMap);
        }
        scoreMap.put(idB, score);
    }

    /**
     * Relevance of parent idB for parent idA: score(A,B) / score(A,A).
     * 
     * @return the ratio capped to 1.0, or 0.0 when not measurable
     */
    @SuppressWarnings("unchecked")
	private static double similarityRatio(Map scoresById,
                                          Map selfScores,
                                          int idA,
                                          int idB)
    {
        Map   scoreMap = (Map) scoresById.get(idA);
        Float score = (scoreMap == null) ? null : (Float) scoreMap.get(Integer.valueOf(idB));
        Float selfScore = (Float) selfScores.get(idA);
        // A pair that was not among the hits, or a missing or zero self score, counts as no
        // similarity.
        if (score == null || selfScore == null || selfScore <= 0.0F)
        {
            return 0.0;
        }
        // Example: 6.0 / 8.0 = 0.75.
        return Math.min(1.0, score.floatValue() / selfScore.floatValue());
    }

    private Directory getIndex()
    {
        // Checked again under the lock so that threads waiting there don't rebuild right after
        // another thread did.
        if (index == null || (System.currentTimeMillis() - indexBuiltAt) >= REBUILD_INTERVAL_MS)
        {
            synchronized (lock)
            {
                if (index == null || (System.currentTimeMillis() - indexBuiltAt) >= REBUILD_INTERVAL_MS)
                {
                    try
                    {
                        index = buildIndex();
                        // The time is set only after a successful build.
                        indexBuiltAt = System.currentTimeMillis();
                    }
                    catch (Exception e)
                    {
                        // The previous index and its time are kept, so the next call retries the
                        // build. A failed first build leaves null.
                        e.printStackTrace();
                    }
                }
            }
        }
        return index;
    }

    private Directory buildIndex() throws IOException
    {
        // Every rebuild reads all objects again.
        org.w3c.dom.Document      obj = CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsXml());
        NodeList nodeList = CXmlDocumentFactory.getNodeList(obj, "object");

        Directory dir = new ByteBuffersDirectory();
        StandardAnalyzer analyzer = new StandardAnalyzer();
        IndexWriterConfig conf = new IndexWriterConfig(analyzer);

        try (IndexWriter writer = new IndexWriter(dir, conf))
        {
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node       node = nodeList.item(i);
                String      id = node.getAttributes().getNamedItem("id").getNodeValue();
                String    name = node.getAttributes().getNamedItem("name").getNodeValue();
                String    desc = CXmlDocumentFactory.getNodeTextOrCDataContent(node);

                Document doc = new Document();
                // One untokenized term, so the TermQuery and TermInSetQuery lookups on "id" match
                // it exactly.
                doc.add(new StringField("id", id, Field.Store.YES));
                doc.add(new TextField("name", name != null ? name : "", Field.Store.YES));
                // Stored because no term vectors are indexed: MoreLikeThis.like(docId) re-reads
                // the stored text.
                doc.add(new TextField("description", stripMarkup(desc), Field.Store.YES));
                writer.addDocument(doc);
            }
        }

        // Closing the writer committed the documents, so readers opened on dir see them.
        return dir;
    }

    private static String stripMarkup(String text)
    {
        if (text == null)
        {
            return "";
        }
        // strip simple BB code and HTML tags so the similarity is computed on plain text
        return text.replaceAll("\\[/?[a-zA-Z]+\\]", " ").replaceAll("<[^>]+>", " ");
    }
}
