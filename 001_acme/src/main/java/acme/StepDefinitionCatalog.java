/*
 * Finds near-duplicate descriptions among records of one type, which are loaded from the select
 * engine as XML. Two records are compared only when their placeholder sequences match, and their
 * similarity is the Jaro-Winkler score of their names as a rounded percentage. findSimilarPairs
 * scores every pair of the requested ids directly. searchSimilar and selectMostSimilar query a
 * Lucene in-memory index of types 1 to 3, shared through the single instance and rebuilt lazily
 * under a lock once it ages out. searchSimilar ranks free text by relative Lucene score, while
 * selectMostSimilar uses Lucene only to find candidate partners and then applies the configured
 * minimum score.
 */
package acme;

import com.zenrano.xcommon.CXmlDocumentFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class StepDefinitionCatalog
{
    /**
     * The constructor is private, so every caller shares this one index and its rebuild timestamp.
     */
    private static final StepDefinitionCatalog instance = new StepDefinitionCatalog();
    private final Object lock = new Object();
    /**
     * Volatile so that the unlocked fast path in getDirectory sees a directory and timestamp
     * published by another thread's rebuild.
     */
    private volatile Directory directory;
    private volatile long directoryCreatedAt = 0;
    /**
     * Only these three tokens count as placeholders, and any other text in braces is ignored when
     * descriptions are grouped.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{string\\}|\\{int\\}|\\{float\\}");
    private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

    public static StepDefinitionCatalog getInstance()
    {
        return instance;
    }

    private StepDefinitionCatalog() { }

    /**
     * Returns directed pairs among the given ids of one type. Every id that reaches the threshold
     * with any partner gets a pair with itself at score 100, plus one pair in each direction with
     * every other such id, carrying that pair's own score.
     */
    public List findSimilarPairs( short type, List ids )
    {
        List pairs = new ArrayList();
        Set idSet = new HashSet( ids );
        List candidates = new ArrayList();
        List all = loadObjects( type );
        for ( int i = 0; i < all.size(); i++ )
        {
            ItemRecord record = (ItemRecord) all.get( i );
            if ( idSet.contains( record.id ) )
            {
                candidates.add( record );
            }
        }
        // Fewer than two matching records cannot form a pair, so an empty list is returned. Ids
        // not found for this type are dropped without notice.
        if ( candidates.size() < 2 )
        {
            return pairs;
        }
        int threshold = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();
        Map scoresByItems = new HashMap();
        for ( int i = 0; i < candidates.size(); i++ )
        {
            ItemRecord first = (ItemRecord) candidates.get( i );
            for ( int j = i + 1; j < candidates.size(); j++ )
            {
                ItemRecord second = (ItemRecord) candidates.get( j );
                int score = 0;
                // Names with different placeholder sequences score 0 without being compared. Equal
                // ones get a rounded Jaro-Winkler percentage, for example a similarity of 0.934
                // becomes 93.
                if ( first.items.equals( second.items ) )
                {
                    double similarity_score = similarity.apply( first.name, second.name ).doubleValue();
                    score = (int) Math.round( 100.0 * similarity_score );
                }
                // Every pair is stored in both directions, zero scores included. This guarantees
                // that the lookup in the last loop finds a value for any two distinct candidates.
                putScore( scoresByItems, first.id, second.id, score );
                putScore( scoresByItems, second.id, first.id, score );
            }
        }
        // Collects each id that reaches the threshold with at least one other candidate. One such
        // score is enough, hence the break.
        Set belowThresholdIds = new HashSet();
        for ( int i = 0; i < candidates.size(); i++ )
        {
            ItemRecord item = (ItemRecord) candidates.get( i );
            Map scores = (Map) scoresByItems.get( item.id );
            if ( scores == null )
            {
                continue;
            }
            for ( Integer scoreObj : (Collection<Integer>) scores.values() )
            {
                if ( scoreObj.intValue() >= threshold )
                {
                    belowThresholdIds.add( item.id );
                    break;
                }
            }
        }
        Map namesByItems = new HashMap();
        for ( int i = 0; i < candidates.size(); i++ )
        {
            ItemRecord item = (ItemRecord) candidates.get( i );
            namesByItems.put( Integer.valueOf( item.id ), item.name );
        }
        for ( int i = 0; i < candidates.size(); i++ )
        {
            ItemRecord first = (ItemRecord) candidates.get( i );
            if ( !belowThresholdIds.contains( first.id ) )
            {
                continue;
            }
            // Starting at j = i pairs each selected id with itself once. For ids 5 and 7 that
            // score 90 together, the result is (5,5,100), (5,7,90), (7,5,90) and (7,7,100).
            for ( int j = i; j < candidates.size(); j++ )
            {
                ItemRecord second = (ItemRecord) candidates.get( j );
                if ( !belowThresholdIds.contains( second.id ) )
                {
                    continue;
                }
                int score = 100;
                if ( first.id != second.id )
                {
                    Map scores = (Map) scoresByItems.get( Integer.valueOf( first.id ) );
                    score = ( (Integer) scores.get( Integer.valueOf( second.id ) ) ).intValue();
                }
                pairs.add( new SimilarPair( first.id, (String) namesByItems.get( Integer.valueOf( first.id ) ), second.id, (String) namesByItems.get( Integer.valueOf( second.id ) ), score ) );
                if ( first.id != second.id )
                {
                    pairs.add( new SimilarPair( second.id, (String) namesByItems.get( Integer.valueOf( second.id ) ), first.id, (String) namesByItems.get( Integer.valueOf( first.id ) ), score ) );
                }
            }
        }
        return pairs;
    }

    /**
     * Ranks indexed descriptions of the given type against free text and returns at most limit
     * hits, each with a percentage score. Blank text, an unavailable index or an I/O error all
     * produce an empty list.
     */
    public List searchSimilar( short type, String text, int limit )
    {
        List hits = new ArrayList();
        if ( text == null || text.trim().length() == 0 )
        {
            return hits;
        }
        Directory dir = getDirectory();
        if ( dir == null )
        {
            return hits;
        }
        try
        {
            IndexReader reader = DirectoryReader.open( dir );
            try
            {
                IndexSearcher searcher = new IndexSearcher( reader );
                MoreLikeThis mlt = new MoreLikeThis( reader );
                mlt.setAnalyzer( new StandardAnalyzer() );
                mlt.setFieldNames( new String[] { "description" } );
                mlt.setMinTermFreq( 1 );
                mlt.setMinDocFreq( 1 );
                mlt.setMinWordLen( 2 );
                // Words shorter than two characters are dropped. The minimum term and document
                // frequencies of 1 let a word that appears once in the text and in one document
                // still shape the query.
                Query likeQuery = mlt.like( "description", new Reader[] { new StringReader( text ) } );
                BooleanQuery.Builder b = new BooleanQuery.Builder();
                b.add( likeQuery, BooleanClause.Occur.MUST );
                // FILTER limits hits to the requested type without affecting their scores.
                b.add( new TermQuery( new Term( "type", String.valueOf( type ) ) ), BooleanClause.Occur.FILTER );
                TopDocs topDocs = searcher.search( b.build(), limit );
                if ( topDocs.scoreDocs.length == 0 )
                {
                    return hits;
                }
                // scores are expressed relative to the best hit
                float maxScore = topDocs.scoreDocs[ 0 ].score;
                for ( ScoreDoc sd : topDocs.scoreDocs )
                {
                    Document doc = searcher.doc( sd.doc );
                    int id = Integer.parseInt( doc.get( "id" ) );
                    String desc = doc.get( "description" );
                    // A best score that is not positive maps every hit to 0 instead of dividing by
                    // it. Otherwise a hit scoring 3.0 under a best of 4.0 becomes 75.
                    int scorePct = maxScore <= 0.0F ? 0 : Math.round( 100.0F * (sd.score / maxScore) );
                    hits.add( new SimilarItem( id, desc, scorePct ) );
                }
            }
            finally
            {
                // Closed in finally so the reader is released even when a search or a stored-field
                // read fails.
                reader.close();
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            return new ArrayList();
        }
        return hits;
    }

    // the in-memory index is rebuilt at most every five minutes
    private Directory getDirectory()
    {
        // Unlocked fast path that returns a directory still within its lifetime without taking the
        // lock.
        if ( directory != null && System.currentTimeMillis() - directoryCreatedAt < 300000L )
        {
            return directory;
        }
        synchronized ( lock )
        {
            // Checked again under the lock, so threads that waited behind a rebuild reuse its
            // result instead of rebuilding in turn.
            if ( directory != null && System.currentTimeMillis() - directoryCreatedAt < 300000L )
            {
                return directory;
            }
            try
            {
                directory = buildDirectory();
                directoryCreatedAt = System.currentTimeMillis();
            }
            catch ( Exception e )
            {
                // On failure the timestamp stays unchanged. The previous directory, or null on
                // first use, is returned, and the next call tries again.
                e.printStackTrace();
            }
        }
        return directory;
    }

    /**
     * Indexes every record of types 1, 2 and 3 into a new in-memory directory. id is stored for
     * exact lookup, type is indexed but not stored because it is only filtered on, and description
     * is analysed for matching and stored for display.
     */
    private Directory buildDirectory() throws IOException
    {
        Directory dir = new ByteBuffersDirectory();
        StandardAnalyzer analyzer = new StandardAnalyzer();
        IndexWriterConfig cfg = new IndexWriterConfig( analyzer );
        IndexWriter writer = new IndexWriter( dir, cfg );
        try
        {
            short[] AVAILABLE_TYPES = { 1, 2, 3 };
            for ( short type : AVAILABLE_TYPES )
            {
                List records = loadObjects( type );
                for ( int i = 0; i < records.size(); i++ )
                {
                    ItemRecord record = (ItemRecord) records.get( i );
                    Document doc = new Document();
                    doc.add( new StringField( "id", String.valueOf( record.id ), Field.Store.YES ) );
                    doc.add( new StringField( "type", String.valueOf( type ), Field.Store.NO ) );
                    doc.add( new TextField( "description", record.name, Field.Store.YES ) );
                    writer.addDocument( doc );
                }
            }
        }
        finally
        {
            // Closing the writer commits the added documents, so readers opened on the returned
            // directory see them.
            writer.close();
        }
        return dir;
    }

    /**
     * Picks up to limit ids from the list whose best score against another listed id of the same
     * type reaches the threshold, and returns them in the caller's order. Lucene finds partner
     * candidates, while the score itself is the rounded Jaro-Winkler similarity of names with
     * equal placeholder sequences.
     */
    public List selectMostSimilar( short type, List ids, int limit )
    {
        List result = new ArrayList();
        // Null or single-id input cannot form a pair, so an empty list is returned.
        if ( ids == null || ids.size() < 2 )
        {
            return result;
        }
        Directory dir = getDirectory();
        if ( dir == null )
        {
            return result;
        }
        Set idSet = new HashSet( ids );
        Map recordById = new HashMap();
        List all = loadObjects( type );
        for ( int i = 0; i < all.size(); i++ )
        {
            ItemRecord record = (ItemRecord) all.get( i );
            if ( idSet.contains( record.id ) )
            {
                recordById.put( Integer.valueOf( record.id ), record );
            }
        }
        Map scoreById = new HashMap();
        IndexReader reader;
        try
        {
            reader = DirectoryReader.open( dir );
            try
            {
                IndexSearcher searcher = new IndexSearcher( reader );
                List terms = new ArrayList();
                Iterator it = recordById.keySet().iterator();
                while ( it.hasNext() )
                {
                    Integer id = (Integer) it.next();
                    terms.add( new BytesRef( String.valueOf( id ) ) );
                }
                // The id filter keeps hits within the caller's set, so each record is compared
                // only with other listed records.
                TermInSetQuery idFilter = new TermInSetQuery( "id", terms );
                TermQuery typeFilter = new TermQuery( new Term( "type", String.valueOf( type ) ) );
                MoreLikeThis mlt = new MoreLikeThis( reader );
                mlt.setAnalyzer( new StandardAnalyzer() );
                mlt.setFieldNames( new String[] { "description" } );
                mlt.setMinTermFreq( 1 );
                mlt.setMinDocFreq( 1 );
                mlt.setMinWordLen( 2 );
                it = recordById.values().iterator();
                while ( it.hasNext() )
                {
                    ItemRecord record = (ItemRecord) it.next();
                    Query likeQuery = mlt.like( "description", new Reader[] { new StringReader( record.name ) } );
                    BooleanQuery.Builder b = new BooleanQuery.Builder();
                    b.add( likeQuery, BooleanClause.Occur.MUST );
                    b.add( typeFilter, BooleanClause.Occur.FILTER );
                    b.add( idFilter, BooleanClause.Occur.FILTER );
                    // Only the 21 best hits per record are examined, and the record itself may
                    // take one of those places, so lower-ranked partners are never scored.
                    TopDocs topDocs = searcher.search( b.build(), 21 );
                    ScoreDoc[] arr = topDocs.scoreDocs;
                    for ( int i = 0; i < arr.length; i++ )
                    {
                        Document doc = searcher.doc( arr[ i ].doc );
                        int otherId = Integer.parseInt( doc.get( "id" ) );
                        ItemRecord other = (ItemRecord) recordById.get( Integer.valueOf( otherId ) );
                        // Skips hits outside the loaded records, the record itself, and any
                        // partner whose placeholder list differs.
                        if ( other == null )
                        {
                            continue;
                        }
                        if ( other.id == record.id )
                        {
                            continue;
                        }
                        if ( !record.items.equals( other.items ) )
                        {
                            continue;
                        }
                        double similarity_score = similarity.apply( record.name, other.name ).doubleValue();
                        int score = (int) Math.round( 100.0 * similarity_score );
                        // Both ends keep their best score so far. An id with partners scoring 60
                        // and 85 ends at 85.
                        putMax( scoreById, record.id, score );
                        putMax( scoreById, other.id, score );
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            return result;
        }
        int threshold = AppContext.applicationPropsAlt.getSimilarityMinScorePercent();
        List candidateIds = new ArrayList();
        Iterator it = scoreById.entrySet().iterator();
        while ( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry) it.next();
            int score = ( (Integer) entry.getValue() ).intValue();
            if ( score >= threshold )
            {
                Integer id = (Integer) entry.getKey();
                candidateIds.add( id );
            }
        }
        // Order comes from ValueComparator over the best scores, and only the first limit entries
        // are kept.
        Collections.sort( candidateIds, new ValueComparator( this, scoreById ) );
        // Math.min keeps subList in range when fewer candidates than limit pass, and a limit of 0
        // selects nothing.
        Set selected = new HashSet( candidateIds.subList( 0, Math.min( limit, candidateIds.size() ) ) );
        // keep the caller's original ordering
        for ( int i = 0; i < ids.size(); i++ )
        {
            // Each caller id is cast to Integer here, so the list must hold Integer values.
            Integer id = (Integer) ids.get( i );
            if ( selected.contains( id ) )
            {
                result.add( id );
            }
        }
        return result;
    }

    /**
     * Keeps the larger of the stored and new value, and an absent key simply takes the new value.
     */
    private static void putMax( Map map, int key, int value )
    {
        Integer current = (Integer) map.get( Integer.valueOf( key ) );
        if ( current == null || value > current.intValue() )
        {
            map.put( Integer.valueOf( key ), Integer.valueOf( value ) );
        }
    }

    /**
     * Creates the inner map for firstId on first use and records the score toward secondId,
     * overwriting any earlier score for that pair.
     */
    private static void putScore( Map scoresByItems, int firstId, int secondId, int score )
    {
        Map scores = (Map) scoresByItems.get( Integer.valueOf( firstId ) );
        if ( scores == null )
        {
            scores = new HashMap();
            scoresByItems.put( Integer.valueOf( firstId ), scores );
        }
        scores.put( Integer.valueOf( secondId ), Integer.valueOf( score ) );
    }

    /**
     * Compares placeholder sequences in order, so "{int} {string}" and "{string} {int}" differ, as
     * do texts with different counts of one placeholder. A null string counts as having none.
     */
    public static boolean samePlaceholders( String a, String b )
    {
        List pa = extractPlaceholders( a );
        List pb = extractPlaceholders( b );
        return pa.equals( pb );
    }

    private static List extractPlaceholders( String s )
    {
        List list = new ArrayList();
        if ( s == null )
        {
            return list;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher( s );
        while ( matcher.find() )
        {
            list.add( matcher.group() );
        }
        return list;
    }
    /**
     * Requests the objects XML for one type, passing the type as its decimal string, and turns
     * each "object" element into a record. A missing id or description attribute makes
     * getNamedItem return null and the read throw, and a non-numeric id throws
     * NumberFormatException.
     */
    private List loadObjects( short type )
    {
        List records = new ArrayList();
        String requestString = "" + type;
        String data_xml = ServiceLocator.getSelectEngine().getObjectsXml( requestString );
        NodeList nodeList = CXmlDocumentFactory.getNodeList( CXmlDocumentFactory.createXMLDoc( data_xml ), "object" );
        for ( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node node = nodeList.item( i );
            ItemRecord record = new ItemRecord();
            record.id = Integer.parseInt( node.getAttributes().getNamedItem( "id" ).getNodeValue() );
            record.name = node.getAttributes().getNamedItem( "description" ).getNodeValue();
            // This placeholder list is the grouping key that both similarity methods compare
            // before scoring names.
            record.items = extractPlaceholders( record.name );
            records.add( record );
        }
        return records;
    }
}
