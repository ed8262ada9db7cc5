/*
 * Tests IndexSearchEngine on MapDataCache data. withTags adds a text tag, an integer tag, a long
 * tag and a map tag of keys to display values. setData indexes the cache, and later puts and
 * removes reach the index through the cache's change listeners. The tests cover an index read back
 * from its files by a second engine, suggestions, result listeners, every operator across node
 * splits, list values, spelling variants, nested expressions and the cancelling of older searches.
 * Engines with a null name keep nothing on disk; the one named engine deletes its persisted index
 * at the end.
 */
package com.inet.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.search.MapDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchID;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Indexing objects and searching them, suggestions and result listeners.
 */
public class IndexSearchEngineTest {

    static {
        MapDataCache.persistenceInTempFolder();
    }

    /**
     * The map tag stores the keys "p" and "c". Searches on it match the display values, while
     * KeyEquals matches the keys.
     */
    private static final Map<String, String> KINDS = Map.of( "p", "Person", "c", "Company" );

    /**
     * Add the tags of the tests: a text, a number, a date as milliseconds and a map of keys to display values.
     */
    private static <ID> IndexSearchEngine<ID> withTags( IndexSearchEngine<ID> engine ) throws Exception {
        engine.addTag( new SearchTag( "name", 10 ) );
        engine.addTag( new SearchTag( "age", SearchDataType.Integer, 0, "Age", false ) );
        engine.addTag( new SearchTag( "born", SearchDataType.Long, 0, "Born", false ) );
        // The anonymous subclass supplies the map through getMapData.
        engine.addTag( new SearchTag( "kind", SearchDataType.StringMap, TextSearchTokenizer.DEFAULT, 5, "Kind", true ) {
            @Override
            public Map<String, String> getMapData() {
                return KINDS;
            }
        } );
        return engine;
    }

    /**
     * simpleSearch gives only the set of ids, without ranking.
     */
    private static <ID> Set<ID> find( IndexSearchEngine<ID> engine, String tag, SearchTermOperator operator, Object value ) {
        return engine.simpleSearch( new SearchCommand( tag, operator, value ) );
    }

    @Test
    public void objectsAreFoundAfterChangesAndAfterARestart() throws Exception {
        // The nanoTime suffix gives each run its own persisted index, so files from an earlier run
        // are not read back.
        String name = "people" + System.nanoTime();
        IndexSearchEngine<GUID> engine = withTags( new IndexSearchEngine<>( name, "v1", false, GUID.class ) );
        MapDataCache<GUID> data = new MapDataCache<>();
        GUID anna = new GUID( "anna" ), bert = new GUID( "bert" ), cora = new GUID( "cora" );
        data.put( anna, "name", "Anna Müller", "age", 31, "born", 631152000000L, "kind", "p" );
        data.put( bert, "name", "Bert", "age", 58, "born", 0L, "kind", "p" );
        // 700 extra objects with ages 1000 to 1699 and no born or kind value. After the restart
        // their count is checked with GE 1000.
        for( int i = 0; i < 700; i++ ) {
            data.put( GUID.generateNew(), "name", "user" + i, "age", 1000 + i );
        }
        engine.setData( data );
        // These changes come after setData, so they reach the index only through the change
        // listener: cora is added, bert's age moves from 58 to 59, and anna is removed.
        data.put( cora, "name", "Cora Bertolt", "age", 5, "born", 1500000000000L, "kind", "c" );
        data.put( bert, "name", "Bert", "age", 59, "born", 0L, "kind", "p" );
        data.remove( anna );

        assertEquals( Set.of( cora ), find( engine, "kind", SearchTermOperator.Equals, "company" ) );
        // Bert's old age and Anna's name are gone from the index.
        assertEquals( Set.of(), find( engine, "age", SearchTermOperator.Equals, 58 ) );
        assertEquals( Set.of(), find( engine, "name", SearchTermOperator.StartsWith, "mü" ) );
        // ranked: the exact word before the longer one
        List<SearchResultEntry<GUID>> entries = engine.search( new SearchCommand( null, SearchTermOperator.StartsWith, "bert" ) ).getEntries();
        // Only "Bert" and "Bertolt" begin with "bert". The whole-word match bert ranks before
        // cora.
        assertEquals( List.of( bert, cora ), entries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() ) );
        // The matched fields are reported by tag name.
        assertEquals( Set.of( "name" ), entries.get( 1 ).getMatchedFields() );

        // a restart reads the index files; the new data knows nothing of cora, the index does
        FileTagIndex.executePendingWrites();
        IndexSearchEngine<GUID> restarted = withTags( new IndexSearchEngine<>( name, "v1", false, GUID.class ) );
        restarted.setData( new MapDataCache<>() );
        // Cora's age 5 is the only one below 30, since Bert has 59 and the filler objects start at
        // 1000.
        assertEquals( Set.of( cora ), find( restarted, "age", SearchTermOperator.LT, 30 ) );
        assertEquals( Set.of( bert, cora ), find( restarted, "name", SearchTermOperator.StartsWith, "bert" ) );
        assertEquals( 700, find( restarted, "age", SearchTermOperator.GE, 1000 ).size() );
        // Deletes the persisted index of this name.
        Persistence.getInstance().getSearchIndexPersistence( name ).delete();
    }

    @Test
    public void valuesAreSuggestedForAPrefix() throws Exception {
        IndexSearchEngine<String> engine = withTags( new IndexSearchEngine<>( null, null, false, String.class ) );
        MapDataCache<String> data = new MapDataCache<>();
        data.put( "a", "name", "Berta Bauer", "kind", "p" );
        data.put( "b", "name", "Benno", "kind", "c" );
        engine.setData( data );

        // Prefix "b" matches the lower-cased words of both names, each word once and sorted. No
        // display value of the kind tag starts with "b".
        assertEquals( "[VALUE=bauer, VALUE=benno, VALUE=berta]", values( engine.getSuggestedValues( "b", 10, null ) ) );
        // "ki" matches the display name of a tag, so it is suggested as a FIELD.
        assertEquals( "[FIELD=Kind]", values( engine.getSuggestedValues( "ki", 10, null ) ) );
        // After "kind:", the display values of the map tag are suggested.
        assertEquals( "[FIELDVALUE=Company]", values( engine.getSuggestedValues( "kind:co", 10, null ) ) );
        // The filter allows one value and only object "a". Of "berta" and "bauer", only "bauer" is
        // returned, the first in sorted order.
        assertEquals( "[VALUE=bauer]", values( engine.getSuggestedValues( "b", new SuggestedValuesFilter<String>() {
            @Override
            public int getMaxValues() {
                return 1;
            }

            @Override
            public Predicate<String> getCondition() {
                return id -> id.equals( "a" );
            }
        } ) ) );
    }

    /**
     * Joins each suggestion as type=value, so a whole list can be compared as one string.
     */
    private static String values( List<SuggestedValue> values ) {
        List<String> list = new ArrayList<>();
        for( SuggestedValue value : values ) {
            list.add( value.getType() + "=" + value.getValue() );
        }
        return list.toString();
    }

    @Test
    public void aListenerIsToldWhenAnObjectEntersOrLeavesItsResult() throws Exception {
        IndexSearchEngine<String> engine = withTags( new IndexSearchEngine<>( null, null, false, String.class ) );
        MapDataCache<String> data = new MapDataCache<>();
        // more words than one node holds, so the index root is a branch
        for( int i = 0; i < 600; i++ ) {
            data.put( "u" + i, "name", "user" + i, "age", i );
        }
        engine.setData( data );
        // poll waits up to five seconds, so a missing notice fails the assertion instead of
        // hanging.
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        for( SearchCondition condition : new SearchCondition[] { new SearchCondition( "name", SearchTermOperator.Equals, "zed" ),
                                                                 new SearchCondition( "age", SearchTermOperator.GE, 1000 ) } ) {
            // Each listener runs its command again on every possible change and compares the
            // result with the last one. It reports new ids as "+id" and lost ids as "-id", in
            // sorted order.
            engine.addSearchResultListener( new SearchResultListener<String>( new SearchCommand( condition ) ) {
                private Set<String> last = Set.of();

                @Override
                protected void onPossibleChange() {
                    Set<String> now = getSearchEngine().simpleSearch( getCommand() );
                    for( String id : new TreeSet<>( now ) ) {
                        if( !last.contains( id ) ) {
                            told.add( condition.getLeftOperand() + " +" + id );
                        }
                    }
                    for( String id : new TreeSet<>( last ) ) {
                        if( !now.contains( id ) ) {
                            told.add( condition.getLeftOperand() + " -" + id );
                        }
                    }
                    // Keeps the new result as the base for the next comparison.
                    last = now;
                }
            } );
        }
        // "Zed" at age 2000 enters both results. The two listeners may report in either order, so
        // their notices are compared as a set.
        data.put( "z", "name", "Zed", "age", 2000 );
        assertEquals( Set.of( "name +z", "age +z" ), Set.of( told.poll( 5, TimeUnit.SECONDS ), told.poll( 5, TimeUnit.SECONDS ) ) );
        // The rename drops z from the name result, while z stays in the age result, so exactly one
        // notice comes.
        data.put( "z", "name", "Zoe", "age", 2000 );
        assertEquals( "name -z", told.poll( 5, TimeUnit.SECONDS ) );
        // z has already left the name result, so its removal only affects the age listener.
        data.remove( "z" );
        assertEquals( "age -z", told.poll( 5, TimeUnit.SECONDS ) );
        // the listeners stay registered after a reindex
        engine.reIndex();
        data.put( "y", "name", "Zed", "age", 2000 );
        assertEquals( "name +y", told.poll( 5, TimeUnit.SECONDS ) );
        assertEquals( "age +y", told.poll( 5, TimeUnit.SECONDS ) );
    }

    @Test
    public void eachOperatorAcrossNodeSplits() throws Exception {
        // Ids and values are the same integers, so id i has num i.
        IndexSearchEngine<Integer> engine = new IndexSearchEngine<>( null, null, false, Integer.class );
        engine.addTag( new SearchTag( "num", SearchDataType.Integer, 0, "Num", false ) );
        MapDataCache<Integer> data = new MapDataCache<>();
        // ascending values fill leaves of 256; over 512 leaves split the branch root too. 512 separates two leaves.
        int n = 140000;
        for( int i = 0; i < n; i++ ) {
            data.put( i, "num", i );
        }
        engine.setData( data );
        // Ids -1 and -2 also get 512, a value that separates two leaves. Removing -2 again leaves
        // exactly ids 512 and -1 with that value.
        data.put( -1, "num", 512 );
        data.put( -2, "num", 512 );
        data.remove( -2 );
        assertEquals( Set.of( 512, -1 ), find( engine, "num", SearchTermOperator.Equals, 512 ) );
        // LT 512 finds values 0 to 511, which is 512 ids. LE adds id 512 and id -1, giving 514.
        assertEquals( 512, find( engine, "num", SearchTermOperator.LT, 512 ).size() );
        assertEquals( 514, find( engine, "num", SearchTermOperator.LE, 512 ).size() );
        // GT finds values 513 to n-1. GE finds 512 to n-1 and also id -1, which makes n-512+1.
        assertEquals( n - 513, find( engine, "num", SearchTermOperator.GT, 512 ).size() );
        assertEquals( n - 512 + 1, find( engine, "num", SearchTermOperator.GE, 512 ).size() );
        // Both bounds are inclusive: values 10 to 512 are 503 ids, and id -1 makes 504.
        assertEquals( 504, find( engine, "num", SearchTermOperator.BETWEEN, new Object[] { 10, 512 } ).size() );
        // The result holds values 0 to 511 (512 ids) and 1025 to n-1. Id -1, with value 512, lies
        // inside the range and is left out.
        assertEquals( n - 1025 + 512, find( engine, "num", SearchTermOperator.NOT_BETWEEN, new Object[] { 512, 1024 } ).size() );
        assertEquals( Set.of( 5, 70000 ), find( engine, "num", SearchTermOperator.IN, List.of( 5, 70000 ) ) );
        // The duplicate value 512 of id -1 changes neither the smallest nor the largest value.
        assertEquals( 0, (Integer)engine.getMinToken( engine.getTag( "num" ) ) );
        assertEquals( n - 1, (Integer)engine.getMaxToken( engine.getTag( "num" ) ) );
        // the values iterator from a start key that separates two leaves
        Iterator<Integer> atSeparator = engine.createDisplayValuesIterator( engine.getTag( "num" ), "512" );
        assertTrue( atSeparator.hasNext() );
        assertEquals( 512, atSeparator.next() );
    }

    @Test
    public void descendingIterationFromAStartKey() {
        // A leaf with three keys. The expected output holds only the keys that begin with "a",
        // highest first; "b" is never reached.
        IndexNode node = new SortedValueNode( new Object[] { "ab", "ac", "b" }, new Object[] { 1, 2, 3 } );
        List<Object> keys = new ArrayList<>();
        node.iterator( false, true, "a", v -> true ).forEachRemaining( keys::add );
        assertEquals( List.of( "ac", "ab" ), keys );
    }

    @Test
    public void aListValueReplacesNoValueAndBack() throws Exception {
        IndexSearchEngine<String> engine = withTags( new IndexSearchEngine<>( null, null, false, String.class ) );
        MapDataCache<String> data = new MapDataCache<>();
        // Object "a" first has no age. A list value then indexes each element, so 4 finds "a".
        // Setting null again removes both entries.
        data.put( "a", "age", null );
        engine.setData( data );
        data.put( "a", "age", List.of( 3, 4 ) );
        assertEquals( Set.of( "a" ), find( engine, "age", SearchTermOperator.Equals, 4 ) );
        data.put( "a", "age", null );
        assertEquals( Set.of(), find( engine, "age", SearchTermOperator.Equals, 4 ) );
    }

    @Test
    public void textMapNumberAndExpressionRules() throws Exception {
        IndexSearchEngine<GUID> engine = withTags( new IndexSearchEngine<>( null, null, false, GUID.class ) );
        GUID a = new GUID( "a" ), b = new GUID( "b" ), late = new GUID( "late" );
        // This iterator is taken before the put, so it does not contain "late".
        MapDataCache<GUID> data = new MapDataCache<GUID>() {
            @Override
            public Iterator<GUID> iterator() {
                // an object added while the index is built is indexed from the queued change
                Iterator<GUID> ids = super.iterator();
                put( late, "name", "Late Comer", "age", 7, "born", null );
                return ids;
            }
        };
        data.put( a, "name", "Jürgen Weiß", "age", 44, "born", 631152000000L, "kind", "p" );
        data.put( b, "name", "Bertolt Brecht", "age", 29, "born", 0L, "kind", "c" );
        engine.setData( data );

        // Equals matches a whole word, here "comer" in "Late Comer".
        assertEquals( Set.of( late ), find( engine, "name", SearchTermOperator.Equals, "comer" ) );
        // umlauts are indexed in three spellings
        for( String spelling : new String[] { "jürgen", "juergen", "jurgen", "weiss" } ) {
            assertEquals( Set.of( a ), find( engine, "name", SearchTermOperator.Equals, spelling ), spelling );
        }
        // A null tag searches the text tags, and Contains matches inside a word: "rech" is in
        // "Brecht".
        assertEquals( Set.of( b ), find( engine, null, SearchTermOperator.Contains, "rech" ) );
        // the map tag searches the display values; KeyEquals the keys
        assertEquals( Set.of( b ), find( engine, "kind", SearchTermOperator.StartsWith, "comp" ) );
        assertEquals( Set.of( a ), find( engine, "kind", SearchTermOperator.KeyEquals, "p" ) );
        // numbers and dates (milliseconds) also from strings; a string that is no number finds nothing
        assertEquals( Set.of( a ), find( engine, "age", SearchTermOperator.GT, "30" ) );
        // Both born values of a and b are at most 1000000000000. Late has no born value and is not
        // found.
        assertEquals( Set.of( a, b ), find( engine, "born", SearchTermOperator.LE, "1000000000000" ) );
        // an object without a value is in no range
        assertEquals( Set.of( a, b ), find( engine, "born", SearchTermOperator.GE, 0 ) );
        // b's 0 lies inside [-1, 1], so only a remains.
        assertEquals( Set.of( a ), find( engine, "born", SearchTermOperator.NOT_BETWEEN, new Object[] { -1, 1 } ) );
        assertEquals( Set.of(), find( engine, "age", SearchTermOperator.GT, "thirty" ) );
        assertEquals( Set.of(), find( engine, "unknown", SearchTermOperator.Equals, "x" ) );
        // The iterator from "29" first yields b's age, 29.
        Iterator<Integer> ages = engine.createDisplayValuesIterator( engine.getTag( "age" ), "29" );
        assertEquals( List.of( 29 ), List.of( ages.next() ) );

        // ((age < 10 or (name = brecht and kind p)) or prefiltered a) and born >= 0
        AndSearchExpression inner = new AndSearchExpression();
        inner.add( new SearchCondition( "name", SearchTermOperator.Equals, "brecht" ) );
        inner.add( new SearchCondition( "kind", SearchTermOperator.KeyEquals, "p" ) );
        OrSearchExpression nested = new OrSearchExpression();
        nested.add( new SearchCondition( "age", SearchTermOperator.LT, 10 ) );
        nested.add( inner );
        OrSearchExpression or = new OrSearchExpression();
        or.add( nested );
        or.add( new PrefilteredSearchExpression( Set.of( a ) ) );
        // The or-expression is combined with born GE 0. Late has age 7 but no born value, so it
        // drops out. b fails the inner and, because its kind is "c", so only a, through the
        // prefiltered set, is found.
        SearchCommand command = new SearchCommand( or, new SearchCondition( "born", SearchTermOperator.GE, 0 ) );
        assertEquals( Set.of( a ), engine.simpleSearch( command ) );
        // The inner condition now asks for kind "c", so b matches on the name "brecht" together
        // with that kind.
        inner.set( 1, new SearchCondition( "kind", SearchTermOperator.KeyEquals, "c" ) );
        assertEquals( Set.of( a, b ), engine.simpleSearch( command ) );

        // a search of a task started later cancels an older one
        SearchCommand newer = new SearchCommand( "name", SearchTermOperator.StartsWith, "b" );
        // Only "Bertolt Brecht" has a word starting with "b". Both commands use the key "box", and
        // this one has the larger number, 20.
        newer.setID( new SearchID( "box", 20 ) );
        assertEquals( 1, engine.search( newer ).getEntries().size() );
        SearchCommand older = new SearchCommand( "name", SearchTermOperator.StartsWith, "b" );
        older.setID( new SearchID( "box", 10 ) );
        // The same search with the smaller number, 10, for the same key comes back empty.
        assertTrue( engine.search( older ).getEntries().isEmpty() );
    }
}
