/*
 * Finds objects similar to a given object, to free text, or to each other within a group. It
 * blends Lucene MoreLikeThis relevance on descriptions with Jaro-Winkler similarity of names. One
 * shared instance keeps an in-memory index of requirement objects built from XML and rebuilds it
 * when it is older than five minutes. Each search turns raw MoreLikeThis scores into a 0 to 1
 * relative score and combines 70 percent of it with 30 percent of the name similarity into a whole
 * percent. It checks that percent against the application's minimum similarity percent, and I/O
 * errors are printed and yield an empty list.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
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

public class SimilarObjectFinder {

    /**
     * The private constructor leaves this eager instance as the only one, so every caller shares
     * one cached index.
     */
    private static final SimilarObjectFinder INSTANCE = new SimilarObjectFinder();

    public static SimilarObjectFinder getInstance() {
        return INSTANCE;
    }

    private final Object cacheLock = new Object();
    /**
     * Both fields are volatile so the unlocked check in getIndexDirectory sees a finished build;
     * indexBuiltAt of 0 makes the first call build.
     */
    private volatile Directory indexDirectory;
    private volatile long indexBuiltAt = 0;

    /**
     * Scores range from 0 to 1; callers below swap null names for empty strings because apply
     * rejects null input.
     */
    private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

    private SimilarObjectFinder() {
    }

    /**
     * Returns up to maxResults other objects whose descriptions resemble that of objectId, sorted
     * with ReverseCountComparator. The list is empty when there is no index, the id is not
     * indexed, or nothing reaches the minimum percent.
     */
    public List<SimilarItem> findSimilarById(int objectId, int maxResults) {
        Directory dir = getIndexDirectory();
        if (dir == null) return new ArrayList<>();

        List<SimilarItem> results = new ArrayList<>();
        try (IndexReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);

            // Ids are indexed untokenized, so the decimal id must equal the whole stored value;
            // only the first hit is used.
            TopDocs idDocs = searcher.search(
                    new TermQuery(new Term("id", String.valueOf(objectId))), 1);
            if (idDocs.scoreDocs.length == 0) return results;

            int sourceDocId = idDocs.scoreDocs[0].doc;
            Document sourceDoc = searcher.doc(sourceDocId);
            String sourceName = sourceDoc.get("name");

            // Frequency floors of 1 let words used once in the source, or found in a single
            // document, drive the query; words under two characters are ignored.
            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            Query mltQuery = mlt.like(sourceDocId);
            // One extra hit is requested because the source usually matches itself and is skipped
            // below.
            TopDocs topDocs = searcher.search(mltQuery, maxResults + 1);
            if (topDocs.scoreDocs.length == 0) return results;

            float maxScore = topDocs.scoreDocs[0].score; // hits are sorted by score desc
            for (ScoreDoc sd : topDocs.scoreDocs) {
                if (sd.doc == sourceDocId) continue;
                Document doc = searcher.doc(sd.doc);
                int hitId = Integer.parseInt(doc.get("id"));
                String hitName = doc.get("name");
                // blend of the relative description score and the name similarity
                double cosine = maxScore <= 0f ? 0d : sd.score / maxScore;
                double jw = similarity.apply(
                        sourceName == null ? "" : sourceName,
                        hitName == null ? "" : hitName);
                // Example: a hit at 0.8 of the top score whose name scores 0.5 gets round((0.56 +
                // 0.15) * 100) = 71; when the source is the top hit, maxScore is its self-match
                // score.
                int percent = (int) Math.round((0.7d * cosine + 0.3d * jw) * 100d);
                if (percent < AppContext.applicationPropsAlt.getSimilarityMinScorePercent()) continue;
                results.add(new SimilarItem(hitId, hitName, percent));
            }

            Collections.sort(results, new ReverseCountComparator(this));
            // Trimming is still needed when the source was not among the hits, since then
            // maxResults + 1 other objects may have been collected.
            if (results.size() > maxResults) results = results.subList(0, maxResults);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return results;
    }

    public List<SimilarItem> findTopSimilarById(int objectId) {
        return findSimilarById(objectId, 10);
    }

    /**
     * Same scoring as findSimilarById for text that need not be indexed. The description is
     * stripped like the indexed ones, no hit is excluded, and the best hit gets relative score 1
     * whenever its raw score is positive.
     */
    public List<SimilarItem> findSimilarByText(String name, String description, int maxResults) {
        Directory dir = getIndexDirectory();
        if (dir == null) return new ArrayList<>();

        List<SimilarItem> results = new ArrayList<>();
        try (IndexReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            // MoreLikeThis analyzes the supplied text as if it were the description field; a null
            // description becomes empty text.
            TopDocs topDocs = searcher.search(mlt.like("description", new StringReader(stripMarkup(description))), maxResults);
            if (topDocs.scoreDocs.length == 0) return results;

            float maxScore = topDocs.scoreDocs[0].score;
            for (ScoreDoc sd : topDocs.scoreDocs) {
                Document doc = searcher.doc(sd.doc);
                int hitId = Integer.parseInt(doc.get("id"));
                String hitName = doc.get("name");
                double cosine = maxScore <= 0f ? 0d : sd.score / maxScore;
                double jw = similarity.apply(
                        name == null ? "" : name,
                        hitName == null ? "" : hitName);
                int percent = (int) Math.round((0.7d * cosine + 0.3d * jw) * 100d);
                if (percent < AppContext.applicationPropsAlt.getSimilarityMinScorePercent()) continue;
                results.add(new SimilarItem(hitId, hitName, percent));
            }

            Collections.sort(results, new ReverseCountComparator(this));
            if (results.size() > maxResults) results = results.subList(0, maxResults);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return results;
    }

    public List<SimilarItem> findTopSimilarByText(String name, String description) {
        return findSimilarByText(name, description, 10);
    }

    /**
     * Returns symmetric, thresholded similarity pairs among the given ids (including self-pairs
     * with score 100). Each couple within the set is returned in both orders.
     */
    public List<SimilarPair> findMutualSimilarPairs(List<Integer> ids) {
        List<SimilarPair> pairs = new ArrayList<>();
        // Fewer than two ids give no pairs at all, not even self-pairs.
        if (ids == null || ids.size() < 2) return pairs;
        Directory dir = getIndexDirectory();
        if (dir == null) return pairs;

        // names also serves as the set of ids found in the index; stored names are never null
        // because indexing writes an empty string instead.
        Map<Integer,String> names = new HashMap<>();
        // relatedScores holds, per source id, the raw score of each other listed id; selfScores
        // holds the source's score against itself, later used as the denominator.
        Map<Integer,Map<Integer,Float>> relatedScores = new HashMap<>();
        Map<Integer,Float> selfScores = new HashMap<>();

        try (IndexReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);

            // An OR of exact id terms, used below as a FILTER clause so it limits hits to the
            // listed ids without changing their scores.
            BooleanQuery.Builder inSetBuilder = new BooleanQuery.Builder();
            for (Integer id : ids) {
                inSetBuilder.add(new TermQuery(new Term("id", String.valueOf(id))), BooleanClause.Occur.SHOULD);
            }
            inSetBuilder.setMinimumNumberShouldMatch(1);
            BooleanQuery inSetQuery = inSetBuilder.build();

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            for (Integer sourceId : ids) {
                TopDocs sourceDocs = searcher.search(new TermQuery(new Term("id", String.valueOf(sourceId))), 1);
                if (sourceDocs.scoreDocs.length == 0) continue;
                int sourceDoc = sourceDocs.scoreDocs[0].doc;
                names.put(sourceId, searcher.doc(sourceDoc).get("name"));

                Query mltQuery = mlt.like(sourceDoc);
                BooleanQuery combined = new BooleanQuery.Builder()
                        .add(mltQuery, BooleanClause.Occur.MUST)
                        .add(inSetQuery, BooleanClause.Occur.FILTER)
                        .build();
                // Because the filter admits only listed ids, ids.size() hits are enough to see
                // every member.
                TopDocs hits = searcher.search(combined, ids.size());

                Map<Integer,Float> inner = new HashMap<>();
                for (ScoreDoc sd : hits.scoreDocs) {
                    int hitId = Integer.parseInt(searcher.doc(sd.doc).get("id"));
                    // A source missing from its own hits has no self score, so relativeScore gives
                    // 0 for all of its pairs.
                    if (hitId == sourceId) selfScores.put(sourceId, sd.score);
                    else inner.put(hitId, sd.score);
                }
                relatedScores.put(sourceId, inner);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        // Each unordered pair is scored once from both directions and stored both ways. Example:
        // relative scores 1.0 and 0.6 average 0.8; with name similarity 0.9 the percent is
        // round((0.56 + 0.27) * 100) = 83.
        Map<Integer,Map<Integer,Integer>> pctBySource = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            int a = ids.get(i);
            if (!names.containsKey(a)) continue;
            for (int j = i + 1; j < ids.size(); j++) {
                int b = ids.get(j);
                if (!names.containsKey(b)) continue;
                double relab = relativeScore(relatedScores, selfScores, a, b);
                double relba = relativeScore(relatedScores, selfScores, b, a);
                double cosine = (relab + relba) / 2d;
                double jw = similarity.apply(
                        names.get(a) == null ? "" : names.get(a),
                        names.get(b) == null ? "" : names.get(b));
                int percent = (int) Math.round((0.7d * cosine + 0.3d * jw) * 100d);
                putScore(pctBySource, a, b, percent);
                putScore(pctBySource, b, a, percent);
            }
        }

        // An id is connected when at least one of its pair percents reaches the minimum.
        Set<Integer> connected = new HashSet<>();
        for (Integer id : ids) {
            if (!names.containsKey(id)) continue;
            Map<Integer,Integer> inner = pctBySource.get(id);
            if (inner == null) continue;
            for (Integer pct : inner.values()) {
                if (pct >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent()) { connected.add(id); break; }
            }
        }

        // Every couple of connected ids is emitted, including self-pairs from j = i, so connection
        // rather than each pair's own percent decides. For example, ids [1, 2] give (1,1,100),
        // (1,2,p), (2,1,p) and (2,2,100).
        for (int i = 0; i < ids.size(); i++) {
            int a = ids.get(i);
            if (!connected.contains(a)) continue;
            for (int j = i; j < ids.size(); j++) {
                int b = ids.get(j);
                if (!connected.contains(b)) continue;
                int percent = (a == b) ? 100 : pctBySource.get(a).get(b);
                pairs.add(new SimilarPair(a, names.get(a), b, names.get(b), percent));
                if (a != b) {
                    pairs.add(new SimilarPair(b, names.get(b), a, names.get(a), percent));
                }
            }
        }
        return pairs;
    }

    /**
     * Returns, in the order of the given ids, the {@code limit} objects whose best match within
     * the group scores highest, among those reaching the minimum similarity score.
     */
    public List<Integer> findTopSimilarInGroup(List<Integer> ids, int limit) {
        List<Integer> kept = new ArrayList<>();
        if (ids == null || ids.size() < 2) return kept;
        Directory dir = getIndexDirectory();
        if (dir == null) return kept;

        int minPercent = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();
        Map<Integer, Integer> bestById = new HashMap<>();

        try (IndexReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            List<BytesRef> idTerms = new ArrayList<>();
            for (Integer id : ids) idTerms.add(new BytesRef(String.valueOf(id)));
            // Plays the same role as the id filter in findMutualSimilarPairs, as one
            // TermInSetQuery over the exact id strings.
            TermInSetQuery inListQuery = new TermInSetQuery("id", idTerms);

            MoreLikeThis mlt = new MoreLikeThis(reader);
            mlt.setAnalyzer(new StandardAnalyzer());
            mlt.setFieldNames(new String[] {"description"});
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            mlt.setMinWordLen(2);

            for (Integer sourceId : ids) {
                TopDocs sourceDocs = searcher.search(new TermQuery(new Term("id", String.valueOf(sourceId))), 1);
                if (sourceDocs.scoreDocs.length == 0) continue;
                int sourceDoc = sourceDocs.scoreDocs[0].doc;
                String sourceName = searcher.doc(sourceDoc).get("name");
                BooleanQuery combined = new BooleanQuery.Builder()
                        .add(mlt.like(sourceDoc), BooleanClause.Occur.MUST)
                        .add(inListQuery, BooleanClause.Occur.FILTER)
                        .build();
                // A fixed cap of 21 hits: with the source's own hit among them, at most 20 other
                // members are scored per source.
                TopDocs hits = searcher.search(combined, 21);
                if (hits.scoreDocs.length == 0) continue;

                // scores are taken relative to the object's own hit when it is among the results
                float selfScore = hits.scoreDocs[0].score;
                for (ScoreDoc sd : hits.scoreDocs) {
                    if (sd.doc == sourceDoc) selfScore = sd.score;
                }
                // best stays -1 when the only hit is the source itself, so such an id is dropped
                // unless minPercent is negative.
                int best = -1;
                for (ScoreDoc sd : hits.scoreDocs) {
                    if (sd.doc == sourceDoc) continue;
                    String hitName = searcher.doc(sd.doc).get("name");
                    // Capped at 1 because another member can outscore the self-match, or the top
                    // hit stands in when the self-match is absent.
                    double cosine = selfScore <= 0f ? 0d : Math.min(1d, sd.score / selfScore);
                    double jw = similarity.apply(
                            sourceName == null ? "" : sourceName,
                            hitName == null ? "" : hitName);
                    int percent = (int) Math.round((0.7d * cosine + 0.3d * jw) * 100d);
                    if (percent > best) best = percent;
                }
                if (best >= minPercent) bestById.put(sourceId, best);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return kept;
        }

        List<Integer> ranked = new ArrayList<>(bestById.keySet());
        // Ids sort by best percent, highest first; ties at the limit fall in HashMap key order.
        Collections.sort(ranked, new IdScoreDescComparator(this, bestById));
        Set<Integer> top = new HashSet<>(ranked.subList(0, Math.min(limit, ranked.size())));
        // Kept ids come back in input order: ids [5, 7, 9] with best {5: 70, 7: 90, 9: 80} and
        // limit 2 return [7, 9].
        for (Integer id : ids) if (top.contains(id)) kept.add(id);
        return kept;
    }

    private static void putScore(Map<Integer,Map<Integer,Integer>> map, int a, int b, int percent) {
        Map<Integer,Integer> inner = map.get(a);
        if (inner == null) { inner = new HashMap<>(); map.put(a, inner); }
        inner.put(b, percent);
    }

    /**
     * Score of b as seen from a is a's raw score for b over a's self score, capped at 1. It is 0
     * when either score is missing or the self score is not positive; for example, self 4.0 and
     * related 3.0 give 0.75.
     */
    private static double relativeScore(Map<Integer,Map<Integer,Float>> relatedScores,
                                        Map<Integer,Float> selfScores, int a, int b) {
        Map<Integer,Float> inner = relatedScores.get(a);
        Float related = inner == null ? null : inner.get(b);
        Float self = selfScores.get(a);
        if (related == null || self == null || self <= 0f) return 0d;
        return Math.min(1d, related / self);
    }

    // the index is rebuilt at most every five minutes
    private Directory getIndexDirectory() {
        // Double-checked: the unlocked test serves a fresh index cheaply, and the test under the
        // lock stops threads that waited from building again.
        if (indexDirectory != null && System.currentTimeMillis() - indexBuiltAt < 5L * 60L * 1000L) return indexDirectory;
        synchronized (cacheLock) {
            if (indexDirectory != null && System.currentTimeMillis() - indexBuiltAt < 5L * 60L * 1000L) return indexDirectory;
            try {
                // If the build throws, the previous directory, or null before any success, is
                // returned. indexBuiltAt keeps its old value, so the next call retries.
                indexDirectory = buildIndexDirectory();
                indexBuiltAt = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return indexDirectory;
    }

    /**
     * Adds one document per object element of the requirement-objects XML. Each element needs id
     * and name attributes, since getNamedItem returns null for a missing one, and ids must parse
     * as integers for the search methods.
     */
    private Directory buildIndexDirectory() throws IOException {
        String sDefs = ServiceLocator.getSelectEngine().getRequirementObjectsXml();
        org.w3c.dom.Document doc = CXmlDocumentFactory.createXMLDoc(sDefs);
        NodeList nodes = CXmlDocumentFactory.getNodeList(doc, "object");

        Directory dir = new ByteBuffersDirectory();
        StandardAnalyzer analyzer = new StandardAnalyzer();
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        try (IndexWriter writer = new IndexWriter(dir, config)) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String id = node.getAttributes().getNamedItem("id").getNodeValue();
                String name = node.getAttributes().getNamedItem("name").getNodeValue();
                String xmlDescription = CXmlDocumentFactory.getNodeTextOrCDataContent(node);

                Document document = new Document();
                // id is stored untokenized for exact term lookups; name and description are
                // analyzed and stored so hits can read them back.
                document.add(new StringField("id", id, Field.Store.YES));
                document.add(new TextField("name", name == null ? "" : name, Field.Store.YES));
                document.add(new TextField("description", stripMarkup(xmlDescription), Field.Store.YES));
                writer.addDocument(document);
            }
        }
        return dir;
    }

    /**
     * Replaces letter-only bracket tags such as [b] or [/b], and angle-bracket tags, with spaces
     * so neighbouring words stay apart; "[b]fast[/b]<br>pump" becomes " fast  pump".
     */
    private static String stripMarkup(String xmlDescription) {
        if (xmlDescription == null) return "";
        String stripped = xmlDescription.replaceAll("\\[/?[a-zA-Z]+\\]", " ");
        stripped = stripped.replaceAll("<[^>]+>", " ");
        return stripped;
    }
}
