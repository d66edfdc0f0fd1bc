package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * Full-text similarity index over object descriptions,
 * backed by Apache Lucene's {@link MoreLikeThis} scoring engine.
 *
 * <p>For each document A, {@code MoreLikeThis} selects the most
 * characteristic terms of A and produces a scored query against the
 * rest of the corpus.</p>
 *
 * <p>Percentages combine the normalized MoreLikeThis score (70%) with
 * the Jaro-Winkler similarity of the names (30%).</p>
 */
public class SimilarityIndex
{
    /**
     * This is an eager singleton, and all callers share one cached index.
     */
    private static final SimilarityIndex instance = new SimilarityIndex();

    private final Object lock = new Object();
    /**
     * The directory is volatile so that the unsynchronized fast path in getDirectory() sees an
     * index published under the lock.
     */
    private volatile Directory directory;
    private volatile long directoryBuiltAt = 0L;
    private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

    public static SimilarityIndex getInstance()
    {
        return instance;
    }

    private SimilarityIndex() {}

    // -----------------------------------------------------------
    // Public API
    // -----------------------------------------------------------

    /**
     * Returns the objects whose description is similar to the one of the given object.
     */
    @SuppressWarnings("unchecked")
    public List findSimilarById(int objectId, int limit)
    {
        // The directory is null only if no build has ever succeeded, and then the result is an
        // empty list.
        Directory directory = getDirectory();
        if (directory == null) return new ArrayList();
        List result = new ArrayList();

        try (IndexReader reader = DirectoryReader.open(directory))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // Locate the seed document by id.
            Query seedQuery = new TermQuery(new Term("id", String.valueOf(objectId)));
            // The id field is an untokenized StringField, so "12" matches only id 12 and never
            // 120.
            TopDocs seedHits = searcher.search(seedQuery, 1);
            if (seedHits.scoreDocs.length == 0) return result;

            int seedDocId = seedHits.scoreDocs[0].doc;
            Document seedDoc = searcher.doc(seedDocId);
            String seedName = seedDoc.get("name");

            // Run MoreLikeThis around the seed.
            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            // Low limits so that short descriptions still produce enough terms to score.
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            Query moreLikeThis = mlt.like(seedDocId);
            TopDocs topDocs = searcher.search(moreLikeThis, limit + 1);  // +1 to drop the seed itself
            if (topDocs.scoreDocs.length == 0) return result;

            // TopDocs are sorted by descending score, so every hit is normalized against the best
            // one. For example, a top score of 8.0 and a hit at 4.0 give 0.5; with Jaro-Winkler
            // 0.8 the result is round(100*(0.35+0.24)) = 59%.
            float topScore = topDocs.scoreDocs[0].score;

            for (ScoreDoc hit : topDocs.scoreDocs)
            {
                if (hit.doc == seedDocId) continue;
                Document matchDoc = searcher.doc(hit.doc);
                int matchId = Integer.parseInt(matchDoc.get("id"));
                String matchName = matchDoc.get("name");
                // This guard avoids dividing by a zero top score.
                double normalizedMlt = topScore > 0 ? hit.score / topScore : 0.0;
                // A missing name is compared as an empty string, not skipped.
                double jw = similarity.apply(seedName != null ? seedName : "", matchName != null ? matchName : "").doubleValue();

                int combinedPercent = (int) Math.round(100d * (0.7 * normalizedMlt + 0.3 * jw));
                if (combinedPercent >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                {
                    result.add(new SimilarItem(matchId, matchName, combinedPercent));
                }
            }

            // The list is sorted before trimming, so the trim keeps the first entries in
            // comparator order. Up to limit+1 hits remain when the seed is not among them.
            Collections.sort(result, new PairCountComparator(this));
            if (result.size() > limit) result = result.subList(0, limit);
        }
        catch (IOException e)
        {
            // Any I/O error yields an empty list rather than partial results.
            e.printStackTrace();
            return new ArrayList();
        }

        return result;
    }

    /**
     * Same as {@link #findSimilarById(int, int)} with at most 10 results.
     */
    @SuppressWarnings("unchecked")
    public List findSimilarById(int objectId)
    {
        return findSimilarById(objectId, 10);
    }

    /**
     * Returns the objects whose description is similar to a free text.
     */
    @SuppressWarnings("unchecked")
    public List findSimilarText(String searchName, String searchText, int limit)
    {
        Directory directory = getDirectory();
        if (directory == null) return new ArrayList();
        List result = new ArrayList();

        try (IndexReader reader = DirectoryReader.open(directory))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // Ad-hoc MoreLikeThis search from a free-text input — build
            // a virtual query without persisting anything in the index
            // by passing the input text directly to mlt.like(...).
            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            // The free text is stripped the same way as indexed descriptions, so markup never
            // becomes query terms.
            Query moreLikeThis = mlt.like("description", new StringReader(stripMarkup(searchText)));
            // There is no +1 here because no seed document has to be dropped.
            TopDocs topDocs = searcher.search(moreLikeThis, limit);
            if (topDocs.scoreDocs.length == 0) return result;

            // The best hit always normalizes to 1.0 when its score is positive, so it gets at
            // least 70%.
            float topScore = topDocs.scoreDocs[0].score;
            for (ScoreDoc hit : topDocs.scoreDocs)
            {
                Document doc = searcher.doc(hit.doc);
                int docId = Integer.parseInt(doc.get("id"));
                String docName = doc.get("name");
                double normalizedMlt = topScore > 0 ? hit.score / topScore : 0.0;
                double jw = similarity.apply(searchName != null ? searchName : "", docName != null ? docName : "").doubleValue();
                int combinedPercent = (int) Math.round(100d * (0.7 * normalizedMlt + 0.3 * jw));
                if (combinedPercent >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                {
                    result.add(new SimilarItem(docId, docName, combinedPercent));
                }
            }

            Collections.sort(result, new DescendingCountComparator(this));
            if (result.size() > limit) result = result.subList(0, limit);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return new ArrayList();
        }

        return result;
    }

    /**
     * Same as {@link #findSimilarText(String, String, int)} with at most 10 results.
     */
    @SuppressWarnings("unchecked")
    public List findSimilarityPairs(String searchName, String searchText)
    {
        return findSimilarText(searchName, searchText, 10);
    }

    /**
     * Returns pairwise similarity percentages between the given object ids.
     *
     * <p>An object is emitted only if its score against at least one
     * other listed object reaches {@code similarityMinScorePercent}.
     * For the emitted objects, pairs are returned in row-major order:
     * the diagonal (100%) followed, for each other emitted object, by
     * the forward and the reverse pair.</p>
     *
     * @param ids the object ids
     * @return the pairs of the emitted objects
     */
    @SuppressWarnings("unchecked")
    public List findSimilarityPairs(List ids)
    {
        List pairs = new ArrayList();
        // With fewer than two ids no pair can be formed.
        if (ids == null || ids.size() < 2) return pairs;
        Directory directory = getDirectory();
        if (directory == null) return pairs;

        Map nameById = new HashMap();
        Map scoresSubqueryByQuery = new HashMap();
        Map selfScoreSubqueryByQuery = new HashMap();

        try (IndexReader reader = DirectoryReader.open(directory))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // Restrict every MoreLikeThis search to the requested ids.
            BooleanQuery.Builder disjunction = new BooleanQuery.Builder();
            for (Iterator it = ids.iterator(); it.hasNext();)
            {
                // Every element of ids must be an Integer, or this cast throws.
                Integer id = (Integer) it.next();
                disjunction.add(new TermQuery(new Term("id", String.valueOf(id))), BooleanClause.Occur.SHOULD);
            }
            // The disjunction accepts any document whose id is in the list. It is used only as a
            // FILTER, so it never adds to the score.
            disjunction.setMinimumNumberShouldMatch(1);
            BooleanQuery subQuery = disjunction.build();

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            for (Iterator it = ids.iterator(); it.hasNext();)
            {
                Integer id = (Integer) it.next();
                TopDocs seedHits = searcher.search(new TermQuery(new Term("id", String.valueOf(id))), 1);
                // An id that is missing from the index gets no name, and every later step skips
                // it.
                if (seedHits.scoreDocs.length == 0) continue;
                int seedDocId = seedHits.scoreDocs[0].doc;
                Document seedDoc = searcher.doc(seedDocId);
                nameById.put(id, seedDoc.get("name"));

                Query mltQuery = mlt.like(seedDocId);
                BooleanQuery filtered = new BooleanQuery.Builder()
                    .add(mltQuery, BooleanClause.Occur.MUST)
                    .add(subQuery, BooleanClause.Occur.FILTER)
                    .build();

                // The filter restricts candidates to the listed ids, so ids.size() hits are enough
                // to reach every one of them.
                TopDocs hits = searcher.search(filtered, ids.size());
                Map scoresPerQuery = new HashMap();
                for (ScoreDoc hit : hits.scoreDocs)
                {
                    Document matchDoc = searcher.doc(hit.doc);
                    int matchId = Integer.parseInt(matchDoc.get("id"));
                    // The seed's score against itself is kept apart and later used as the
                    // denominator. If the seed is not among the hits, all its forward scores
                    // normalize to 0.
                    if (matchId == id.intValue())
                    {
                        selfScoreSubqueryByQuery.put(id, hit.score);
                    }
                    else
                    {
                        scoresPerQuery.put(matchId, hit.score);
                    }
                }
                scoresSubqueryByQuery.put(id, scoresPerQuery);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return new ArrayList();
        }

        // Pre-compute the symmetric off-diagonal score map |A,B|.
        Map combinedScores = new HashMap();     // Map of Map of Integer percent
        // Only pairs with i < j are computed, and each is stored in both directions, so the matrix
        // is symmetric.
        for (int i = 0; i < ids.size(); i++)
        {
            int aId = ((Integer) ids.get(i)).intValue();
            if (!nameById.containsKey(aId)) continue;
            for (int j = i + 1; j < ids.size(); j++)
            {
                int bId = ((Integer) ids.get(j)).intValue();
                if (!nameById.containsKey(bId)) continue;

                double forward = normalizedScore(scoresSubqueryByQuery, selfScoreSubqueryByQuery, aId, bId);
                double backward = normalizedScore(scoresSubqueryByQuery, selfScoreSubqueryByQuery, bId, aId);
                double jw = similarity.apply((String) nameById.get(aId) != null ? (String) nameById.get(aId) : "",
                                             (String) nameById.get(bId) != null ? (String) nameById.get(bId) : "").doubleValue();
                // For example, forward 0.6 and backward 0.4 average to 0.5; with Jaro-Winkler 0.9
                // the result is round(100*(0.35+0.27)) = 62%.
                int combined = (int) Math.round(100d * (0.7 * ((forward + backward) / 2d) + 0.3 * jw));
                putCombinedScore(combinedScores, aId, bId, combined);
                putCombinedScore(combinedScores, bId, aId, combined);
            }
        }

        // Find the objects that have AT LEAST ONE off-diagonal
        // cell ≥ similarityMinScorePercent. The others are omitted.
        Set survivingIds = new HashSet();
        for (Iterator it = ids.iterator(); it.hasNext();)
        {
            Integer rowId = (Integer) it.next();
            if (!nameById.containsKey(rowId)) continue;
            Map rowCombos = (Map) combinedScores.get(rowId);
            if (rowCombos == null) continue;
            for (Iterator vIt = rowCombos.values().iterator(); vIt.hasNext();)
            {
                Integer p = (Integer) vIt.next();
                if (p.intValue() >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
                {
                    survivingIds.add(rowId);
                    break;
                }
            }
        }

        // Emit pairs for survivors only:
        // diagonal + (forward + reverse) off-diagonals, row-major.
        for (int i = 0; i < ids.size(); i++)
        {
            int aId = ((Integer) ids.get(i)).intValue();
            if (!survivingIds.contains(aId)) continue;
            // j starts at i so that each survivor also gets its diagonal pair.
            for (int j = i; j < ids.size(); j++)
            {
                int bId = ((Integer) ids.get(j)).intValue();
                if (!survivingIds.contains(bId)) continue;
                // A survivor always has a name, so every off-diagonal cell between two survivors
                // exists. A duplicated id counts as the diagonal and gets 100.
                int combined = (aId == bId) ? 100 : ((Integer) ((Map) combinedScores.get(aId)).get(bId)).intValue();
                pairs.add(new SimilarPair(aId, (String) nameById.get(aId), bId, (String) nameById.get(bId), combined));
                if (aId != bId)
                {
                    pairs.add(new SimilarPair(bId, (String) nameById.get(bId), aId, (String) nameById.get(aId), combined));
                }
            }
        }
        return pairs;
    }

    /**
     * Selects, among the given object ids, those whose best similarity
     * score against another listed object reaches
     * {@code similarityMinScorePercent}, keeping at most {@code limit}
     * of them ranked by that score.
     *
     * @param ids   the candidate object ids
     * @param limit the maximum number of ids to return
     * @return the selected ids, in the same relative order as the input list
     */
    @SuppressWarnings("unchecked")
    public List findTopSimilar(List ids, int limit)
    {
        List result = new ArrayList();
        if (ids == null || ids.size() < 2) return result;

        Directory directory = getDirectory();
        if (directory == null) return result;

        // The threshold is read once, so all ids are judged against the same value.
        int threshold = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();

        Map bestScoreById = new HashMap();

        try (IndexReader reader = DirectoryReader.open(directory))
        {
            IndexSearcher searcher = new IndexSearcher(reader);

            // Restrict every MoreLikeThis search to the requested ids.
            List idTerms = new ArrayList();
            for (Iterator it = ids.iterator(); it.hasNext();)
            {
                // Ids are compared as their String.valueOf form, which must equal the stored id
                // attribute.
                idTerms.add(new BytesRef(String.valueOf(it.next())));
            }
            TermInSetQuery subQuery = new TermInSetQuery("id", idTerms);

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            for (Iterator it = ids.iterator(); it.hasNext();)
            {
                Integer id = (Integer) it.next();
                TopDocs seedHits = searcher.search(new TermQuery(new Term("id", String.valueOf(id))), 1);
                if (seedHits.scoreDocs.length == 0) continue;
                int seedDocId = seedHits.scoreDocs[0].doc;
                String seedName = searcher.doc(seedDocId).get("name");

                // The seed itself plus up to 20 neighbours.
                TopDocs hits = searcher.search(new BooleanQuery.Builder()
                    .add(mlt.like(seedDocId), BooleanClause.Occur.MUST)
                    .add(subQuery, BooleanClause.Occur.FILTER)
                    .build(), 21);
                // Only the first 21 hits are examined, whatever limit is.
                if (hits.scoreDocs.length == 0) continue;

                // Normalize against the seed's own score when it is among the hits.
                float topScore = hits.scoreDocs[0].score;
                for (ScoreDoc hit : hits.scoreDocs)
                {
                    // When the seed is absent, the best hit stays the reference instead.
                    if (hit.doc == seedDocId) topScore = hit.score;
                }

                // If the seed is the only hit, -1 stays and the id is dropped for any threshold of
                // 0 or more.
                int bestPercent = -1;
                for (ScoreDoc hit : hits.scoreDocs)
                {
                    if (hit.doc == seedDocId) continue;
                    String matchName = searcher.doc(hit.doc).get("name");
                    // Other hits may outscore the seed itself, so the ratio is capped at 1.0.
                    double normalizedMlt = topScore <= 0.0f ? 0.0 : Math.min(1.0, hit.score / topScore);
                    double jw = similarity.apply(seedName != null ? seedName : "", matchName != null ? matchName : "").doubleValue();
                    int percent = (int) Math.round(100d * (0.7 * normalizedMlt + 0.3 * jw));
                    if (percent > bestPercent) bestPercent = percent;
                }
                if (bestPercent >= threshold)
                {
                    bestScoreById.put(id, bestPercent);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return result;
        }

        List rankedIds = new ArrayList(bestScoreById.keySet());
        Collections.sort(rankedIds, new ScoreDescComparator4(this, bestScoreById));
        // limit must not be negative, or subList throws. A limit above the number of ranked ids
        // keeps them all.
        Set topIds = new HashSet(rankedIds.subList(0, Math.min(limit, rankedIds.size())));
        // The output keeps the input order, and a duplicated id appears once per occurrence.
        for (Iterator it = ids.iterator(); it.hasNext();)
        {
            Integer id = (Integer) it.next();
            if (topIds.contains(id)) result.add(id);
        }
        return result;
    }

    // -----------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------

    private static void putCombinedScore(Map combinedScores, int aId, int bId, int percent)
    {
        // Rows are created lazily, so a missing row means no pair was computed for that id.
        Map row = (Map) combinedScores.get(aId);
        if (row == null)
        {
            row = new HashMap();
            combinedScores.put(aId, row);
        }
        row.put(bId, Integer.valueOf(percent));
    }

    /**
     * Returns the MoreLikeThis score of A → B relative to the score
     * of A against itself, capped to the [0..1] range.
     */
    private static double normalizedScore(Map scoresSubqueryByQuery, Map selfScoreSubqueryByQuery, int queryId, int matchId)
    {
        Map map = (Map) scoresSubqueryByQuery.get(queryId);
        Float score = map == null ? null : (Float) map.get(matchId);
        Float self = (Float) selfScoreSubqueryByQuery.get(queryId);
        // A score of 0 is returned when B was not among A's hits or A's self-score is missing or
        // not positive.
        if (score == null || self == null || self <= 0f) return 0d;
        // For example, a score of 6.0 against a self-score of 4.0 caps to 1.0 instead of 1.5.
        return Math.min(1d, score.floatValue() / self.floatValue());
    }

    /**
     * Returns the cached Lucene directory if it's still under its
     * 5-minute TTL, otherwise rebuilds it from the SuService XML
     * and replaces the cache.
     */
    private Directory getDirectory()
    {
        // 300000 ms is the 5-minute TTL. This fast path takes no lock while the cache is fresh.
        if (directory != null && System.currentTimeMillis() - directoryBuiltAt < 300000L)
        {
            return directory;
        }
        synchronized (lock)
        {
            // The TTL is checked again under the lock so concurrent callers trigger only one
            // rebuild.
            if (directory != null && System.currentTimeMillis() - directoryBuiltAt < 300000L)
            {
                return directory;
            }
            try
            {
                // If the build fails, the previous directory, possibly stale, is still returned
                // and directoryBuiltAt stays old.
                directory = buildIndex();
                directoryBuiltAt = System.currentTimeMillis();
            }
            catch (Exception e)
            {
                // Never cache a failed directory; let the next call retry.
                e.printStackTrace();
            }
            return directory;
        }
    }

    /**
     * Builds a fresh in-memory Lucene index from the SuService XML.
     *
     * @return the populated {@code ByteBuffersDirectory}
     */
    private Directory buildIndex() throws IOException
    {
        // Each "object" element of the XML becomes one Lucene document.
        NodeList suNodes = CXmlDocumentFactory.getNodeList(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsXml()), "object");

        ByteBuffersDirectory directory = new ByteBuffersDirectory();
        StandardAnalyzer analyzer = new StandardAnalyzer();
        IndexWriterConfig config = new IndexWriterConfig(analyzer);

        try (IndexWriter writer = new IndexWriter(directory, config))
        {
            for (int i = 0; i < suNodes.getLength(); i++)
            {
                Node suNode = suNodes.item(i);
                // Every object node needs id and name attributes, because getNamedItem returns
                // null for a missing one and this line then throws.
                String id = suNode.getAttributes().getNamedItem("id").getNodeValue();
                String name = suNode.getAttributes().getNamedItem("name").getNodeValue();
                String description = CXmlDocumentFactory.getNodeTextOrCDataContent(suNode);

                Document luceneDoc = new Document();
                // The id is indexed as a single exact term, which is what the TermQuery and
                // TermInSetQuery lookups rely on.
                luceneDoc.add(new StringField("id", id, Field.Store.YES));
                luceneDoc.add(new TextField("name", name != null ? name : "", Field.Store.YES));
                // The description is stored so that MoreLikeThis.like(docId) can re-analyze it,
                // since no term vectors are indexed.
                luceneDoc.add(new TextField("description", stripMarkup(description), Field.Store.YES));
                writer.addDocument(luceneDoc);
            }
        }

        return directory;
    }

    /**
     * Descriptions may contain BBCode-like markers such as
     * {@code [b]...[/b]} and HTML tags; strip them up-front so the
     * MLT engine works on plain words.
     */
    private static String stripMarkup(String s)
    {
        if (s == null) return "";
        // Markers are replaced by a space so words don't merge. For example,
        // "[b]Login[/b]<br>page" becomes " Login  page".
        return s.replaceAll("\\[/?[a-zA-Z]+\\]", " ").replaceAll("<[^>]+>", " ");
    }
}
