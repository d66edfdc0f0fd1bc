/*
 * Finds items similar to a given item, to free text, or to each other within a group, using an
 * in-memory Lucene index. Every query first calls getDirectory, which builds the index from the
 * select engine's objects XML (id, name and markup-stripped description) and reuses it for five
 * minutes. Scores combine 70% normalised MoreLikeThis relevance on the description with 30%
 * Jaro-Winkler name similarity, rounded to a percent and checked against the configured minimum.
 * The group methods limit MoreLikeThis hits to the group's ids, and pair scoring fills a symmetric
 * matrix through similarityRatio and putSimilarity. An IOException during a search prints its
 * stack trace and yields an empty list.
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

public class SimilarityService
{
	/**
	 * Built eagerly; with the private constructor this is the only instance, so every caller
	 * shares one cached index.
	 */
	private static final SimilarityService instance = new SimilarityService();

	public static SimilarityService getInstance()
	{
		return instance;
	}

	private SimilarityService()
	{
	}

	/**
	 * Guards index rebuilds; the two volatile fields let the unlocked fast path in getDirectory
	 * see the latest directory and build time.
	 */
	private final Object indexLock = new Object();
	private volatile Directory indexDirectory;
	private volatile long indexBuiltAt = 0L;
	/**
	 * One scorer reused for every name comparison; apply returns 0 to 1 and rejects null
	 * arguments, which is why callers pass "" for missing names.
	 */
	private final JaroWinklerSimilarity jaroWinkler = new JaroWinklerSimilarity();

	/**
	 * Returns up to k other items whose descriptions resemble item id's, ranked; empty when there
	 * is no index, the id is not indexed, or nothing reaches the minimum percent.
	 */
	public List<SimilarItem> findSimilarById(int id, int k)
	{
		Directory dir = getDirectory();

		if (dir == null)
		{
			return new ArrayList<>();
		}

		List<SimilarItem> results = new ArrayList<>();

		try (IndexReader reader = DirectoryReader.open(dir))
		{
			IndexSearcher searcher = new IndexSearcher(reader);
			// Ids are indexed as untokenised StringFields, so this matches the exact decimal
			// string.
			Query lookup = new TermQuery(new Term("id", String.valueOf(id)));
			TopDocs td = searcher.search(lookup, 1);

			if (td.scoreDocs.length == 0)
			{
				return results;
			}

			int srcDoc = td.scoreDocs[0].doc;
			String srcName = searcher.doc(srcDoc).get("name");

			// Term and document frequency minimums of 1 let words that occur once, in a single
			// document, become query terms; tokens shorter than 2 characters are dropped.
			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);

			Query likeQ = mlt.like(srcDoc);
			TopDocs hits = searcher.search(likeQ, k + 1); // +1 to allow skipping self

			if (hits.scoreDocs.length == 0)
			{
				return results;
			}

			// Hits arrive best first, so the top score is the divisor and the best hit normalises
			// to 1.0.
			float max = hits.scoreDocs[0].score;

			for (ScoreDoc sd : hits.scoreDocs)
			{
				if (sd.doc == srcDoc)
				{
					continue;
				}

				Document d = searcher.doc(sd.doc);
				int otherId = Integer.parseInt(d.get("id"));
				String otherName = d.get("name");

				// 70% normalised description relevance, 30% name similarity
				double luceneScore = max <= 0f ? 0.0 : sd.score / max;
				// Example: a hit scoring 4.0 against a top of 8.0 gives 0.5; with a name
				// similarity of 0.9 the result is 0.7*0.5 + 0.3*0.9 = 0.62, so 62 percent.
				double jw = jaroWinkler.apply(srcName == null ? "" : srcName, otherName == null ? "" : otherName);
				double combined = 0.7 * luceneScore + 0.3 * jw;
				int percent = (int) Math.round(100.0 * combined);

				// The minimum is read from the application properties on every hit.
				if (percent >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
				{
					results.add(new SimilarItem(otherId, otherName, percent));
				}
			}

			Collections.sort(results, new RankedPairComparator(this));

			// When the source is not among the hits, up to k+1 items can pass, so the list is cut
			// back to k.
			if (results.size() > k)
			{
				results = results.subList(0, k);
			}
		}
		catch (IOException e)
		{
			// Errors and "no matches" look the same to callers, because both return an empty list.
			e.printStackTrace();
			return new ArrayList<>();
		}

		return results;
	}

	public List<SimilarItem> findTopSimilarById(int id)
	{
		// Fixed limit of ten results.
		return findSimilarById(id, 10);
	}

	/**
	 * Like findSimilarById, but the source is free markup text that is not in the index, so no hit
	 * needs skipping and only k hits are fetched; sourceName is compared only by name similarity.
	 */
	public List<SimilarItem> findSimilarByText(String sourceName, String bbcode, int k)
	{
		Directory dir = getDirectory();

		if (dir == null)
		{
			return new ArrayList<>();
		}

		List<SimilarItem> results = new ArrayList<>();

		try (IndexReader reader = DirectoryReader.open(dir))
		{
			IndexSearcher searcher = new IndexSearcher(reader);

			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);

			// The text is stripped and analysed with the same analyzer settings as the indexed
			// descriptions; null markup becomes an empty string.
			Query likeQ = mlt.like("description", new StringReader(stripMarkup(bbcode == null ? "" : bbcode)));
			TopDocs hits = searcher.search(likeQ, k);

			if (hits.scoreDocs.length == 0)
			{
				return results;
			}

			// The top hit therefore gets a relevance of 1.0 and at least 70 percent before the
			// name term is added.
			float max = hits.scoreDocs[0].score;

			for (ScoreDoc sd : hits.scoreDocs)
			{
				Document d = searcher.doc(sd.doc);
				int otherId = Integer.parseInt(d.get("id"));
				String otherName = d.get("name");

				double luceneScore = max <= 0f ? 0.0 : sd.score / max;
				double jw = jaroWinkler.apply(sourceName == null ? "" : sourceName, otherName == null ? "" : otherName);
				double combined = 0.7 * luceneScore + 0.3 * jw;
				int percent = (int) Math.round(100.0 * combined);

				if (percent >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
				{
					results.add(new SimilarItem(otherId, otherName, percent));
				}
			}

			Collections.sort(results, new DescendingCountComparator2(this));

			if (results.size() > k)
			{
				results = results.subList(0, k);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return new ArrayList<>();
		}

		return results;
	}

	public List<SimilarItem> findTopSimilarByText(String sourceName, String bbcode)
	{
		// Fixed limit of ten results.
		return findSimilarByText(sourceName, bbcode, 10);
	}

	/**
	 * Returns directed pairs among the given ids, including each item paired with itself at 100,
	 * for every item that reaches the minimum percent with at least one other group member; empty
	 * on null, fewer than two ids, no index, or an IOException.
	 */
	public List<SimilarPair> findSimilarGroupPairs(List<Integer> itemIds)
	{
		List<SimilarPair> results = new ArrayList<>();

		if (itemIds == null || itemIds.size() < 2)
		{
			return results;
		}

		Directory dir = getDirectory();

		if (dir == null)
		{
			return results;
		}

		// nameById also records which ids were found in the index; neighbourHits[a][b] is b's raw
		// score under a's query; selfLuceneScore[a] is a's score under its own query.
		final Map<Integer, String> nameById = new HashMap<>();
		final Map<Integer, Map<Integer, Float>> neighbourHits = new HashMap<>();
		final Map<Integer, Float> selfLuceneScore = new HashMap<>();

		try (IndexReader reader = DirectoryReader.open(dir))
		{
			IndexSearcher searcher = new IndexSearcher(reader);

			BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();

			for (Integer gid : itemIds)
			{
				filterBuilder.add(new TermQuery(new Term("id", String.valueOf(gid))), BooleanClause.Occur.SHOULD);
			}

			// Any single id clause is enough to match, so the filter accepts exactly the group's
			// documents.
			filterBuilder.setMinimumNumberShouldMatch(1);

			Query groupFilter = filterBuilder.build();

			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);

			for (Integer gid : itemIds)
			{
				TopDocs srcTd = searcher.search(new TermQuery(new Term("id", String.valueOf(gid))), 1);

				if (srcTd.scoreDocs.length == 0)
				{
					continue;
				}

				int srcDoc = srcTd.scoreDocs[0].doc;
				nameById.put(gid, searcher.doc(srcDoc).get("name"));

				Query likeQ = mlt.like(srcDoc);

				// MUST supplies the relevance score, while FILTER only restricts hits to the group
				// and adds nothing to the score.
				Query combined = new BooleanQuery.Builder().add(likeQ, BooleanClause.Occur.MUST).add(groupFilter, BooleanClause.Occur.FILTER).build();

				// Asking for as many hits as there are ids is enough to return every group member,
				// the source included.
				TopDocs hits = searcher.search(combined, itemIds.size());

				Map<Integer, Float> hitsForGid = new HashMap<>();

				for (ScoreDoc sd : hits.scoreDocs)
				{
					int otherId = Integer.parseInt(searcher.doc(sd.doc).get("id"));

					if (otherId == gid.intValue())
					{
						// The source's own score is kept as the denominator for similarityRatio.
						selfLuceneScore.put(gid, Float.valueOf(sd.score));
					}
					else
					{
						hitsForGid.put(Integer.valueOf(otherId), Float.valueOf(sd.score));
					}
				}

				neighbourHits.put(gid, hitsForGid);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return new ArrayList<>();
		}

		final Map<Integer, Map<Integer, Integer>> pairScore = new HashMap<>();

		// Visits each unordered pair once (j > i), skipping ids that were not found in the index.
		for (int i = 0; i < itemIds.size(); i++)
		{
			int aId = itemIds.get(i).intValue();

			if (!nameById.containsKey(Integer.valueOf(aId)))
			{
				continue;
			}

			for (int j = i + 1; j < itemIds.size(); j++)
			{
				int bId = itemIds.get(j).intValue();

				if (!nameById.containsKey(Integer.valueOf(bId)))
				{
					continue;
				}

				double ra = similarityRatio(neighbourHits, selfLuceneScore, aId, bId);
				double rb = similarityRatio(neighbourHits, selfLuceneScore, bId, aId);

				// MoreLikeThis scores are not symmetric, so both directions are averaged. Example:
				// ra 0.6 and rb 0.4 give 0.5; with a name similarity of 0.8, 0.35 + 0.24 = 0.59,
				// so 59 percent.
				double luceneScore = (ra + rb) / 2.0;
				double jw = jaroWinkler.apply(nameById.get(Integer.valueOf(aId)) == null ? "" : nameById.get(Integer.valueOf(aId)), nameById.get(Integer.valueOf(bId)) == null ? "" : nameById.get(Integer.valueOf(bId)));
				double combined = 0.7 * luceneScore + 0.3 * jw;
				int percent = (int) Math.round(100.0 * combined);

				// Stored under both ids so that either item's row lists the pair.
				putSimilarity(pairScore, aId, bId, percent);
				putSimilarity(pairScore, bId, aId, percent);
			}
		}

		Set<Integer> qualifying = new HashSet<>();

		// An item qualifies when any of its pair scores reaches the minimum; the loop stops at the
		// first such score.
		for (Integer gid : itemIds)
		{
			if (!nameById.containsKey(gid))
			{
				continue;
			}

			Map<Integer, Integer> row = pairScore.get(gid);

			if (row == null)
			{
				continue;
			}

			for (Integer s : row.values())
			{
				if (s.intValue() >= AppContext.applicationPropsAlt.getSimilarityMinScorePercent())
				{
					qualifying.add(gid);
					break;
				}
			}
		}

		for (int i = 0; i < itemIds.size(); i++)
		{
			int aId = itemIds.get(i).intValue();

			if (!qualifying.contains(aId))
			{
				continue;
			}

			// j starts at i, so each qualifying item is also paired with itself. For qualifying A
			// and B the output is (A,A), (A,B), (B,A), (B,B).
			for (int j = i; j < itemIds.size(); j++)
			{
				int bId = itemIds.get(j).intValue();

				if (!qualifying.contains(bId))
				{
					continue;
				}

				// Both ids qualify only if both were indexed, so the pair loop above has already
				// stored their score.
				int score = (aId == bId) ? 100 : pairScore.get(Integer.valueOf(aId)).get(Integer.valueOf(bId));
				results.add(new SimilarPair(aId, nameById.get(Integer.valueOf(aId)), bId, nameById.get(Integer.valueOf(bId)), score));

				if (aId != bId)
				{
					results.add(new SimilarPair(bId, nameById.get(Integer.valueOf(bId)), aId, nameById.get(Integer.valueOf(aId)), score));
				}
			}
		}

		return results;
	}

	/**
	 * Returns up to k group ids whose best in-group neighbour reaches the minimum percent, keeping
	 * those with the highest best score but listing them in input order.
	 */
	public List<Integer> findTopSimilarInGroup(List<Integer> itemIds, int k)
	{
		List<Integer> results = new ArrayList<>();

		if (itemIds == null || itemIds.size() < 2)
		{
			return results;
		}

		Directory dir = getDirectory();

		if (dir == null)
		{
			return results;
		}

		// Read once here, unlike the other methods, which read it per item.
		int minScore = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();
		final Map<Integer, Integer> bestScore = new HashMap<Integer, Integer>();

		try (IndexReader reader = DirectoryReader.open(dir))
		{
			IndexSearcher searcher = new IndexSearcher(reader);

			List<BytesRef> gidTerms = new ArrayList<BytesRef>();

			for (Integer gid : itemIds)
			{
				gidTerms.add(new BytesRef(String.valueOf(gid)));
			}

			TermInSetQuery groupFilter = new TermInSetQuery("id", gidTerms);

			MoreLikeThis mlt = new MoreLikeThis(reader);
			mlt.setAnalyzer(new StandardAnalyzer());
			mlt.setFieldNames(new String[] { "description" });
			mlt.setMinTermFreq(1);
			mlt.setMinDocFreq(1);
			mlt.setMinWordLen(2);

			for (Integer gid : itemIds)
			{
				TopDocs srcTd = searcher.search(new TermQuery(new Term("id", String.valueOf(gid))), 1);

				if (srcTd.scoreDocs.length == 0)
				{
					continue;
				}

				int srcDoc = srcTd.scoreDocs[0].doc;
				String srcName = searcher.doc(srcDoc).get("name");

				Query likeQ = new BooleanQuery.Builder().add(mlt.like(srcDoc), BooleanClause.Occur.MUST).add(groupFilter, BooleanClause.Occur.FILTER).build();

				// At most 21 hits are scored per source, so in larger groups only the top 21
				// members, the source included, are compared.
				TopDocs hits = searcher.search(likeQ, 21);

				if (hits.scoreDocs.length == 0)
				{
					continue;
				}

				// Normalise against the source document's own score when it is among the hits
				float topQ = hits.scoreDocs[0].score;

				// When the source is not among the hits, topQ stays at the best hit's score.
				for (ScoreDoc sd : hits.scoreDocs)
				{
					if (sd.doc == srcDoc)
					{
						topQ = sd.score;
					}
				}

				// Starts below any possible percent so that the first neighbour always replaces
				// it; a source with no other hits stays at -1 and fails any minimum of zero or
				// more.
				int bestForGid = -1;

				for (ScoreDoc sd : hits.scoreDocs)
				{
					if (sd.doc == srcDoc)
					{
						continue;
					}

					String nbrName = searcher.doc(sd.doc).get("name");

					// Capped at 1.0 because a neighbour can outscore the source. Example: a
					// neighbour at 12 over a source at 10 counts as 1.0, not 1.2.
					double qNorm = topQ <= 0f ? 0.0 : Math.min(1.0, sd.score / topQ);
					double jw = jaroWinkler.apply(srcName == null ? "" : srcName, nbrName == null ? "" : nbrName);
					double combined = 0.7 * qNorm + 0.3 * jw;
					int percent = (int) Math.round(100.0 * combined);

					if (percent > bestForGid)
					{
						bestForGid = percent;
					}
				}

				if (bestForGid >= minScore)
				{
					bestScore.put(gid, Integer.valueOf(bestForGid));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return results;
		}

		List<Integer> ranked = new ArrayList<Integer>(bestScore.keySet());
		// MapValueComparator ranks the ids by their values in bestScore.
		Collections.sort(ranked, new MapValueComparator(this, bestScore));

		int qualifyingCount = ranked.size();
		// picks never exceeds the list size, so the subList below stays in range.
		int picks = Math.min(k, qualifyingCount);

		Set<Integer> top = new HashSet<Integer>(ranked.subList(0, picks));

		// The output follows the order of itemIds, not the ranking.
		for (Integer gid : itemIds)
		{
			if (top.contains(gid))
			{
				results.add(gid);
			}
		}

		return results;
	}

	/**
	 * Divides the score toId got under fromId's query by fromId's own score, capped at 1; example
	 * 3.0 / 6.0 gives 0.5. Returns 0 when either score is missing or the self score is not
	 * positive.
	 */
	private static double similarityRatio(Map<Integer, Map<Integer, Float>> neighbourHits,
										  Map<Integer, Float> selfLuceneScore,
										  int fromId,
										  int toId)
	{
		Map<Integer, Float> row = neighbourHits.get(fromId);
		Float ownNeighbourScore = row == null ? null : row.get(Integer.valueOf(toId));
		Float ownSelfScore = selfLuceneScore.get(Integer.valueOf(fromId));

		if (ownNeighbourScore == null || ownSelfScore == null || ownSelfScore <= 0f)
		{
			return 0.0;
		}

		return Math.min(1.0, ownNeighbourScore.floatValue() / ownSelfScore.floatValue());
	}

	/**
	 * Creates the row for idA on first use; a second call for the same pair overwrites the earlier
	 * score.
	 */
	private static void putSimilarity(Map<Integer, Map<Integer, Integer>> matrix, int idA, int idB, int score)
	{
		Map<Integer, Integer> row = matrix.get(Integer.valueOf(idA));

		if (row == null)
		{
			row = new HashMap<>();
			matrix.put(Integer.valueOf(idA), row);
		}

		row.put(Integer.valueOf(idB), Integer.valueOf(score));
	}

	// The in-memory index is rebuilt at most every five minutes
	private Directory getDirectory()
	{
		// The fast path takes no lock; the repeated check inside the lock stops threads that
		// waited from rebuilding again. If buildIndex throws, the old directory and time are kept,
		// so the next call retries; with no index ever built, null is returned and callers return
		// empty results.
		if (indexDirectory != null && System.currentTimeMillis() - indexBuiltAt < 300000L)
		{
			return indexDirectory;
		}

		synchronized (indexLock)
		{
			if (indexDirectory != null && System.currentTimeMillis() - indexBuiltAt < 300000L)
			{
				return indexDirectory;
			}

			try
			{
				indexDirectory = buildIndex();
				indexBuiltAt = System.currentTimeMillis();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return indexDirectory;
	}

	/**
	 * Reads every "object" node from the select engine's XML and indexes its id, name and stripped
	 * description; all three are stored so searches can read them back with doc().
	 */
	private Directory buildIndex() throws IOException
	{
		NodeList nodeList = CXmlDocumentFactory.getNodeList(CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getObjectsXml()), "object");

		ByteBuffersDirectory dir = new ByteBuffersDirectory();
		StandardAnalyzer analyzer = new StandardAnalyzer();
		IndexWriterConfig cfg = new IndexWriterConfig(analyzer);

		try (IndexWriter writer = new IndexWriter(dir, cfg))
		{
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				// getNamedItem returns null for an absent attribute, which makes this line throw;
				// getDirectory catches that and keeps the earlier index.
				String idValue = node.getAttributes().getNamedItem("id").getNodeValue();
				String nameValue = node.getAttributes().getNamedItem("name").getNodeValue();
				String bbcode = CXmlDocumentFactory.getNodeTextOrCDataContent(node);

				org.apache.lucene.document.Document d = new org.apache.lucene.document.Document();
				// StringField is not tokenised, so the TermQuery lookups on id match whole values.
				d.add(new StringField("id", idValue, Field.Store.YES));
				d.add(new TextField("name", (nameValue == null ? "" : nameValue), Field.Store.YES));
				d.add(new TextField("description", stripMarkup(bbcode), Field.Store.YES));

				writer.addDocument(d);
			}
		}

		// Closing the writer at the end of the try block commits the added documents before
		// readers open the directory.
		return dir;
	}

	/**
	 * Replaces bracket tags made only of letters, and any angle-bracket tag, with spaces. Example:
	 * "[b]Red[/b] <i>car</i>" becomes " Red   car ". Bracket tags carrying other characters, such
	 * as an equals sign, are left in the text.
	 */
	private static String stripMarkup(String bbcode)
	{
		if (bbcode == null)
		{
			return "";
		}

		String text = bbcode.replaceAll("\\[/?[a-zA-Z]+\\]", " ");
		text = text.replaceAll("<[^>]+>", " ");
		return text;
	}
}
