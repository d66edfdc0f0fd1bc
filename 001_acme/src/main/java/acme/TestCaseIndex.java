package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;

import java.io.IOException;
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
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;

/**
 * In-memory Lucene index of test cases and reusable test cases.
 *
 * <p>Similarity between cases combines a MoreLikeThis score on the description
 * (relative to a reference score) with the Jaro-Winkler similarity of the names,
 * weighted 0.7 and 0.3, and is reported as a percentage.</p>
 */
public class TestCaseIndex {

	/**
	 * Single shared instance, so every caller reads the same cached index.
	 */
	private static final TestCaseIndex INSTANCE = new TestCaseIndex();
	private final Object lock = new Object();
	private volatile Directory directory; // In-memory Lucene directory with one document per test case.
	/**
	 * Written only under the lock, after the new directory is stored.
	 */
	private volatile long cacheTime = 0; // When the index was last built; it is rebuilt once it is five minutes old.
	private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

	public static TestCaseIndex getInstance() {

		return INSTANCE;

	}

	private TestCaseIndex() {

	}

	/**
	 * Finds the most similar cases to the given anchor case.
	 * @return list of SimilarItem (percentage score, not raw Lucene MLT value) with at least the configured minimum similarity score, sorted, capped at limit.
	 */
	public List findSimilarByKey(String type, int id, int limit) {

		// May be null when no index has ever been built successfully.
		Directory dir = getDirectory();
		if (dir == null) {
			return new ArrayList();
		}
		List results = new ArrayList();
		try (IndexReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// "key" is an unstored exact-match field of the form type:id, for example
			// "testcase:42", so only one document is expected.
			TopDocs anchorHits = searcher.search(new TermQuery(new Term("key", type + ":" + id)), 1);
			if (anchorHits.scoreDocs.length == 0) {
				return results;
			}
			int anchorDocId = anchorHits.scoreDocs[0].doc;
			String anchorName = searcher.doc(anchorDocId).get("name");

			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);

			TopDocs hits = searcher.search(mlt.like(anchorDocId), limit + 1); // +1 because the anchor itself may appear.
			if (hits.scoreDocs.length == 0) {
				return results;
			}
			// Hits come sorted by descending score, so every hit's relative MLT score lies between
			// 0 and 1.
			float maxScore = hits.scoreDocs[0].score;
			for (ScoreDoc hit : hits.scoreDocs) {
				if (hit.doc == anchorDocId) {
					continue;
				}
				Document doc = searcher.doc(hit.doc);
				// Stored ids must be numeric; a NumberFormatException is not caught here.
				int key = Integer.parseInt(doc.get("id"));
				String name = doc.get("name");
				String itemType = doc.get("type");
				// The guard keeps a zero top score from producing NaN or infinity.
				double mltRelative = maxScore <= 0 ? 0 : hit.score / maxScore;
				// Null names become "" because JaroWinklerSimilarity rejects null input.
				double nameSim = similarity.apply(anchorName == null ? "" : anchorName, name == null ? "" : name).doubleValue();
				// Example: a hit scoring 3.0 against a top score of 6.0 with name similarity 0.8
				// gives round(100 * (0.35 + 0.24)) = 59.
				int scorePercent = (int)Math.round(100 * (0.7 * mltRelative + 0.3 * nameSim));
				if (scorePercent >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent()) {
					results.add(new SimilarItem(key, name, scorePercent, itemType));
				}
			}
			Collections.sort(results, new ScoreDescComparator3(this));
			// A hit list without the anchor can leave limit + 1 results, so the list is trimmed
			// here.
			if (results.size() > limit) {
				results = results.subList(0, limit);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList();
		}
		return results;

	}

	/**
	 * Uses a default limit of 10.
	 */
	public List findSimilarByKey(String type, int id) {

		return findSimilarByKey(type, id, 10);

	}

	/**
	 * Finds indexed cases similar to an arbitrary text query (description and path text),
	 * so it also works for a case that is not in the index. Names are compared with the given name.
	 * @return list of SimilarItem (percentage score and item type testcase/reusabletestcase) with at least the configured minimum similarity score, sorted by descending score, capped at limit
	 */
	public List findSimilarByText(String name, String description, String path, int limit) {

		Directory dir = getDirectory();
		if (dir == null) {
			return new ArrayList();
		}
		List results = new ArrayList();
		try (IndexReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);

			// Both parts go through the same markup stripping as the indexed descriptions; a null
			// part becomes an empty string.
			String queryText = stripMarkup(description) + " " + stripMarkup(path);
			// No extra slot is requested because there is no anchor to exclude.
			TopDocs hits = searcher.search(mlt.like("description", new java.io.StringReader(queryText)), limit);
			if (hits.scoreDocs.length == 0) {
				return results;
			}
			// Scores are relative to the best hit, so the top hit always gets the full 0.7 MLT
			// share.
			float maxScore = hits.scoreDocs[0].score;
			for (ScoreDoc hit : hits.scoreDocs) {
				Document doc = searcher.doc(hit.doc);
				int key = Integer.parseInt(doc.get("id"));
				String hitName = doc.get("name");
				String hitType = doc.get("type");
				double mltRelative = maxScore <= 0 ? 0 : hit.score / maxScore;
				double nameSim = similarity.apply(name == null ? "" : name, hitName == null ? "" : hitName).doubleValue();
				int scorePercent = (int)Math.round(100 * (0.7 * mltRelative + 0.3 * nameSim));
				if (scorePercent >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent()) {
					results.add(new SimilarItem(key, hitName, scorePercent, hitType));
				}
			}
			// Order by descending score.
			Collections.sort(results, new ScoreDescComparator(this));
			if (results.size() > limit) {
				results = results.subList(0, limit);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList();
		}
		return results;

	}

	/**
	 * Uses a default limit of 10.
	 */
	public List findSimilarByText(String name, String description, String path) {

		return findSimilarByText(name, description, path, 10);

	}

	/**
	 * Computes the pairwise similarity between the given cases.
	 *
	 * <p>Each case's MoreLikeThis search is restricted to the given cases. A pair's score averages
	 * both directions' MLT score (each relative to the anchor's own score) and combines it with the
	 * Jaro-Winkler similarity of the names (0.7*MLT + 0.3*JW).</p>
	 *
	 * <p>A case is selected when at least one of its pairs reaches the configured minimum score.
	 * Every pair of selected cases, including each case with itself (score 100), is returned as
	 * SimilarPair in both directions.</p>
	 */
	public List findSimilarGroups(String type, List ids) {

		List output = new ArrayList();
		// Fewer than two ids cannot form a pair.
		if (ids == null || ids.size() < 2) {
			return output;
		}
		Directory dir = getDirectory();
		if (dir == null) {
			return output;
		}
		Map names = new HashMap(); // id -> name
		Map neighbours = new HashMap(); // id -> Map of (neighbour id -> raw MLT score)
		Map selfScore = new HashMap(); // id -> MLT self score for relative scaling
		try (IndexReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// The ids must be Integer objects; the filter limits every MLT search to documents of
			// this type and these ids.
			BooleanQuery.Builder inScopeFilterBuilder = new BooleanQuery.Builder();
			for (Iterator it = ids.iterator(); it.hasNext();) {
				int id = ((Integer)it.next()).intValue();
				inScopeFilterBuilder.add(new TermQuery(new Term("key", type + ":" + id)), BooleanClause.Occur.SHOULD);
			}
			inScopeFilterBuilder.setMinimumNumberShouldMatch(1);
			BooleanQuery inScopeFilter = inScopeFilterBuilder.build();
			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);
			for (Iterator it = ids.iterator(); it.hasNext();) {
				int id = ((Integer)it.next()).intValue();
				TopDocs anchorHits = searcher.search(new TermQuery(new Term("key", type + ":" + id)), 1);
				if (anchorHits.scoreDocs.length == 0) {
					continue; // unknown id -- skipped rather than failing the whole request
				}
				int anchorDocId = anchorHits.scoreDocs[0].doc;
				names.put(Integer.valueOf(id), searcher.doc(anchorDocId).get("name"));

				Query likeQuery = mlt.like(anchorDocId);
				BooleanQuery restricted = new BooleanQuery.Builder()
						.add(likeQuery, BooleanClause.Occur.MUST)
						.add(inScopeFilter, BooleanClause.Occur.FILTER)
						.build();
				// One slot per given id is enough to return every in-scope document, including the
				// anchor itself.
				int kNeighbours = ids.size();
				TopDocs hits = searcher.search(restricted, kNeighbours);
				Map objNeighbours = new HashMap();
				for (int i = 0; i < hits.scoreDocs.length; i++) {
					Document doc = searcher.doc(hits.scoreDocs[i].doc);
					int otherId = Integer.parseInt(doc.get("id"));
					// The anchor's own score is the normalizer; if the anchor is not among its
					// hits, every ratio starting from it is 0.
					if (otherId == id) {
						selfScore.put(Integer.valueOf(id), Float.valueOf(hits.scoreDocs[i].score));
					} else {
						objNeighbours.put(Integer.valueOf(otherId), Float.valueOf(hits.scoreDocs[i].score));
					}
				}
				neighbours.put(Integer.valueOf(id), objNeighbours);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList();
		}

		// MLT score for an ordered pair (anchor -> other) is normalized by the anchor's self-score;
		// the pair's MLT part is the average of both directions.
		Map pairScore = new HashMap(); // id -> (otherId -> percentage score 0..100)
		for (int i = 0; i < ids.size(); i++) {
			int a = ((Integer)ids.get(i)).intValue();
			if (!names.containsKey(Integer.valueOf(a))) {
				continue;
			}
			// Each unordered pair is computed once and stored under both orders.
			for (int j = i + 1; j < ids.size(); j++) {
				int b = ((Integer)ids.get(j)).intValue();
				if (!names.containsKey(Integer.valueOf(b))) {
					continue;
				}
				double mutualMlt;
				double mltAtoB = similarityRatio(neighbours, selfScore, a, b);
				double mltBtoA = similarityRatio(neighbours, selfScore, b, a);
				// Example: A to B at 0.8 and B to A at 0.4 give 0.6; with name similarity 0.5 the
				// score is round(100 * (0.42 + 0.15)) = 57.
				mutualMlt = (mltAtoB + mltBtoA) / 2;
				double nameSim = similarity.apply(((String)names.get(Integer.valueOf(a))) == null ? "" : (String)names.get(Integer.valueOf(a)), ((String)names.get(Integer.valueOf(b))) == null ? "" : (String)names.get(Integer.valueOf(b))).doubleValue();
				int scorePercent = (int)Math.round(100 * (0.7 * mutualMlt + 0.3 * nameSim));
				storeScore(pairScore, a, b, scorePercent);
				storeScore(pairScore, b, a, scorePercent);
			}
		}

		// A case is selected when at least one of its pair scores reaches the threshold.
		Set selected = new HashSet();
		// Cases that never matched the index have no name and are never selected.
		for (Iterator it = ids.iterator(); it.hasNext();) {
			int id = ((Integer)it.next()).intValue();
			if (!names.containsKey(Integer.valueOf(id))) {
				continue;
			}
			Map row = (Map)pairScore.get(Integer.valueOf(id));
			if (row == null) {
				continue;
			}
			boolean hasStrongMutual = false;
			for (Iterator it2 = row.values().iterator(); it2.hasNext();) {
				Integer percent = (Integer)it2.next();
				if (percent.intValue() >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent()) {
					hasStrongMutual = true;
					break;
				}
			}
			if (hasStrongMutual) {
				selected.add(Integer.valueOf(id));
			}
		}
		for (int i = 0; i < ids.size(); i++) {
			int a = ((Integer)ids.get(i)).intValue();
			if (!selected.contains(Integer.valueOf(a))) {
				continue;
			}
			// Starting at i includes each case's pair with itself, which always scores 100.
			for (int j = i; j < ids.size(); j++) {
				int b = ((Integer)ids.get(j)).intValue();
				if (!selected.contains(Integer.valueOf(b))) {
					continue;
				}
				// Both cases are known, so their pair row exists from the scoring loop.
				int percent = (a == b) ? 100 : ((Integer)((Map)pairScore.get(Integer.valueOf(a))).get(Integer.valueOf(b))).intValue();
				output.add(new SimilarPair(a, (String)names.get(Integer.valueOf(a)), b, (String)names.get(Integer.valueOf(b)), percent));
				if (a != b) {
					output.add(new SimilarPair(b, (String)names.get(Integer.valueOf(b)), a, (String)names.get(Integer.valueOf(a)), percent));
				}
			}
		}

		return output;

	}

	/**
	 * Selects the given cases whose best similarity to another of the given cases
	 * (0.7*normalized MLT + 0.3*JaroWinkler on names) reaches the configured minimum score,
	 * keeping at most topN of them as ranked by ScoreDescComparator2.
	 *
	 * <p>Each case is scored against the others through its own MLT search, filtered to the given cases.
	 * The MLT score is taken relative to the case's own score (or the best hit's score when the case
	 * itself is not among the hits).</p>
	 * @return the ids of the selected cases, in input order.
	 */
	public List selectTopSimilar(String type, List ids, int topN) {

		List output = new ArrayList();
		if (ids == null || ids.size() < 2) {
			return output;
		}
		Directory dir = getDirectory();
		if (dir == null) {
			return output;
		}
		int thresholdPercent = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();

		Map bestPercent = new HashMap(); // id -> best similarity percentage to another given case; only entries >= thresholdPercent are kept.
		try (IndexReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);
			List sessionKeys = new ArrayList();
			for (Iterator it = ids.iterator(); it.hasNext();) {
				int id = ((Integer)it.next()).intValue();
				sessionKeys.add(new org.apache.lucene.util.BytesRef(type + ":" + id));
			}
			// Same scope restriction as in findSimilarGroups, built as a term-set query.
			Query inScopeFilter = new org.apache.lucene.search.TermInSetQuery("key", sessionKeys);
			for (Iterator it = ids.iterator(); it.hasNext();) {
				int id = ((Integer)it.next()).intValue();
				TopDocs anchorHits = searcher.search(new TermQuery(new Term("key", type + ":" + id)), 1);
				if (anchorHits.scoreDocs.length == 0) {
					continue; // unknown id -- skipped rather than failing the whole request
				}
				int anchorDocId = anchorHits.scoreDocs[0].doc;
				String anchorName = searcher.doc(anchorDocId).get("name");

				BooleanQuery restricted = new BooleanQuery.Builder()
						.add(mlt.like(anchorDocId), BooleanClause.Occur.MUST)
						.add(inScopeFilter, BooleanClause.Occur.FILTER)
						.build();
				// At most 21 hits, that is the anchor plus up to 20 other cases; further in-scope
				// cases are not scored for this anchor.
				TopDocs hits = searcher.search(restricted, 21);
				if (hits.scoreDocs.length == 0) {
					continue;
				}
				// The top hit is the normalizer when the anchor is not among its own hits.
				float anchorSelfScore = hits.scoreDocs[0].score;
				for (int i = 0; i < hits.scoreDocs.length; i++) {
					if (hits.scoreDocs[i].doc == anchorDocId) {
						anchorSelfScore = hits.scoreDocs[i].score;
						break;
					}
				}
				int thisAnchorBest = -1; // best percentage for this anchor; stays -1 when there is no other in-scope hit.
				for (int i = 0; i < hits.scoreDocs.length; i++) {
					if (hits.scoreDocs[i].doc == anchorDocId) {
						continue;
					}
					Document otherDoc = searcher.doc(hits.scoreDocs[i].doc);
					String otherName = otherDoc.get("name");
					// Capped at 1 because another case can outscore the anchor's own match.
					double mltRelative = anchorSelfScore <= 0 ? 0 : Math.min(1.0, hits.scoreDocs[i].score / anchorSelfScore);
					double nameSim = similarity.apply(anchorName == null ? "" : anchorName, otherName == null ? "" : otherName).doubleValue();
					int scorePercent = (int)Math.round(100 * (0.7 * mltRelative + 0.3 * nameSim));
					if (scorePercent > thisAnchorBest) {
						thisAnchorBest = scorePercent;
					}
				}
				// An anchor left at -1 is dropped unless the configured threshold is negative.
				if (thisAnchorBest >= thresholdPercent) {
					bestPercent.put(Integer.valueOf(id), Integer.valueOf(thisAnchorBest));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return output;
		}

		List ranked = new ArrayList(bestPercent.keySet());
		Collections.sort(ranked, new ScoreDescComparator2(this, bestPercent));
		// A topN of zero or less keeps nothing.
		Set keepSet = new HashSet(ranked.subList(0, Math.min(topN, ranked.size())));

		// Output keeps input order; an id listed twice is returned twice.
		for (Iterator it = ids.iterator(); it.hasNext();) {
			Integer id = (Integer)it.next();
			if (keepSet.contains(id)) {
				output.add(id);
			}
		}
		return output;

	}

	/**
	 * Creates the row for a on first use; a later score for the same pair replaces the earlier
	 * one.
	 */
	private static void storeScore(Map pairScore, int a, int b, int score) {

		Map row = (Map)pairScore.get(Integer.valueOf(a));
		if (row == null) {
			row = new HashMap();
			pairScore.put(Integer.valueOf(a), row);
		}
		row.put(Integer.valueOf(b), Integer.valueOf(score));

	}

	/**
	 * Example: a forward score of 4.0 with a self score of 5.0 gives 0.8; ratios above 1 are
	 * capped.
	 */
	private static double similarityRatio(Map neighbours, Map selfScore, int fromId, int toId) {

		// Convert "how strongly fromId links to toId" into a normalized direction score.
		Map fromNeighbours = (Map)neighbours.get(Integer.valueOf(fromId));
		Float forward = fromNeighbours == null ? null : (Float)fromNeighbours.get(Integer.valueOf(toId));
		Float self = (Float)selfScore.get(Integer.valueOf(fromId));
		if (forward == null || self == null || self.floatValue() <= 0) {
			return 0; // missing score or normalizer -> no similarity evidence
		}
		return Math.min(1.0, forward.floatValue() / self.floatValue());

	}

	private Directory getDirectory() {

		// The first check skips the lock while the index is younger than 5 * 60 * 1000 = 300000
		// ms.
		if (directory != null && System.currentTimeMillis() - cacheTime < 5 * 60 * 1000) {
			return directory;
		}
		synchronized (lock) {
			// Checked again under the lock so that threads waiting together trigger only one
			// rebuild.
			if (directory != null && System.currentTimeMillis() - cacheTime < 5 * 60 * 1000) {
				return directory;
			}
			try {
				directory = buildIndex();
				cacheTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return directory;

	}

	/**
	 * Builds a new directory on every call; readers already open on the old one keep working on
	 * it.
	 */
	private Directory buildIndex() throws IOException {

		Directory dir = new ByteBuffersDirectory();
		StandardAnalyzer analyzer = new StandardAnalyzer();
		IndexWriterConfig config = new IndexWriterConfig(analyzer);
		// Closing the writer commits the documents before the directory is returned.
		try (IndexWriter writer = new IndexWriter(dir, config)) {
			indexObjects(writer, ServiceLocator.getSelectEngine().getTestCasesXml(), "testcase");
			indexObjects(writer, ServiceLocator.getSelectEngine().getReusableTestCasesXml(), "reusabletestcase");
		}
		return dir;

	}

	private void indexObjects(IndexWriter writer, String xmlResponse, String type) throws IOException {

		org.w3c.dom.Document xmlDoc = CXmlDocumentFactory.createXMLDoc(xmlResponse);
		org.w3c.dom.NodeList nodes = CXmlDocumentFactory.getNodeList(xmlDoc, "object");
		for (int i = 0; i < nodes.getLength(); i++) {
			org.w3c.dom.Node node = nodes.item(i);
			// Every object element needs id and name attributes; a missing attribute throws
			// NullPointerException.
			String id = node.getAttributes().getNamedItem("id").getNodeValue();
			String name = node.getAttributes().getNamedItem("name").getNodeValue();
			String text = CXmlDocumentFactory.getNodeTextOrCDataContent(node);
			Document doc = new Document();
			// The key is indexed but not stored; id, type, name and description are stored for
			// reading hits back.
			doc.add(new StringField("key", type + ":" + id, Field.Store.NO));
			doc.add(new StringField("id", id, Field.Store.YES));
			doc.add(new StringField("type", type, Field.Store.YES));
			doc.add(new TextField("name", name == null ? "" : name, Field.Store.YES));
			doc.add(new TextField("description", stripMarkup(text), Field.Store.YES));
			writer.addDocument(doc);
		}

	}

	/**
	 * Example: "[b]Login[/b] <i>ok</i>" becomes " Login   ok ".
	 */
	private static String stripMarkup(String text) {

		// Drop simple framework/html markup tokens so MLT focuses on semantic content.
		if (text == null) {
			return "";
		}
		return text.replaceAll("\\[/?[a-zA-Z]+\\]", " ").replaceAll("<[^>]+>", " ");

	}

}
