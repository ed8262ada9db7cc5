/*
 * Builds two in-memory IndexSearchEngines, one for groups and one for users, joins the users'
 * "group" tag to the group engine, and adds a custom filter matcher named "Older". Each phrase
 * goes through TextSearchCommandBuilder. The search helper runs the command on the user engine and
 * collects the ids found. The conditions helper takes the command apart into sorted "tag operator
 * value" strings. The first test checks which objects a phrase finds; the second checks how tag
 * names, quotes, repeated words and comparison operators are parsed.
 */
package com.inet.search.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.search.MapDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * Free-text search phrases turned into search commands.
 */
public class TextSearchCommandBuilderTest {

    static {
        // Runs once for the class, before the constructor builds any engine.
        MapDataCache.persistenceInTempFolder();
    }

    private final MapDataCache<String> users = new MapDataCache<>();

    private final IndexSearchEngine<String> engine;

    public TextSearchCommandBuilderTest() throws Exception {
        // The group engine is filled before the join below, which looks group names up in it.
        IndexSearchEngine<String> groups = new IndexSearchEngine<>( null, null, false, String.class );
        groups.addTag( new SearchTag( "groupname", TextSearchTokenizer.DEFAULT, 1, "Group", true ) );
        MapDataCache<String> groupData = new MapDataCache<>();
        groupData.put( "g1", "groupname", "Sales Team" );
        groupData.put( "g2", "groupname", "Support" );
        groups.setData( groupData );

        engine = new IndexSearchEngine<>( null, null, false, String.class );
        // Phrases name tags by their display names, case ignored and with spaces written as
        // hyphens: "Name:", "e-mail:" and "home-town:" in the tests reach the name, email and city
        // tags.
        engine.addTag( new SearchTag( "name", TextSearchTokenizer.DEFAULT, 10, "Name", true ) );
        engine.addTag( new SearchTag( "email", TextSearchTokenizer.DEFAULT, 5, "E-Mail", true ) );
        engine.addTag( new SearchTag( "city", TextSearchTokenizer.DEFAULT, 3, "Home Town", true ) );
        engine.addTag( new SearchTag( "age", SearchDataType.Integer, 0, "Age", false ) );
        // The values of this tag are group ids such as "g1". JoinTokenMatcher lets "group:"
        // phrases use group names instead.
        engine.addTag( new SearchTag( "group", SearchDataType.ID, TextSearchTokenizer.DEFAULT, 0, "Group", false ) );
        // u1 and u2 spell the same first name differently, so "juergen" finds both. u1 and u3 are
        // both in g1 and both older than 30.
        users.put( "u1", "name", "Jürgen Weiß", "email", "jw@example.com", "city", "Köln", "age", 44, "group", "g1" );
        users.put( "u2", "name", "Juergen Schmidt", "email", "js@example.org", "city", "Berlin", "age", 29, "group", "g2" );
        users.put( "u3", "name", "José Álvarez", "email", "jose@example.com", "city", "New York", "age", 35, "group", "g1" );
        engine.setData( users );
        // "group:" names the groups by their names, through the engine of the groups
        JoinTokenMatcher.addAllToIndex( engine, "group", groups );
        // The matcher is reached in phrases as "older:". If its predicate comes back null, the
        // builder treats the tag and the value as plain words instead.
        engine.addTokenMatcher( new FilterTokenMatcher() {
            @Override
            public String getDisplayName() {
                return "Older";
            }

            @Override
            public Predicate<?> createSearchFilter( String value ) {
                // Only digit strings give a predicate; "older:soon" gets null.
                if( !value.matches( "\\d+" ) ) {
                    return null;
                }
                // Reads the age from the user cache when the predicate is tested. For "older:30":
                // u1 (44) and u3 (35) pass, u2 (29) does not.
                return (Predicate<String>)id -> (Integer)users.getCacheEntry( id ).get( "age" ) > Integer.parseInt( value );
            }
        } );
    }

    /**
     * A TreeSet makes the comparison with Set.of independent of result order.
     */
    private Set<String> search( String phrase ) {
        Set<String> ids = new TreeSet<>();
        for( SearchResultEntry<String> entry : engine.search( new TextSearchCommandBuilder( engine, phrase ).build() ).getEntries() ) {
            ids.add( entry.getId() );
        }
        return ids;
    }

    @Test
    public void phrasesFindTheirObjects() {
        assertEquals( Set.of( "u1", "u2" ), search( "juergen" ) );
        assertEquals( Set.of( "u1" ), search( "Name:Jürgen köln" ) );
        assertEquals( Set.of( "u3" ), search( "home-town:\"new york\"" ) );
        assertEquals( Set.of( "u2" ), search( "e-mail:*example.org" ) );
        assertEquals( Set.of( "u1", "u3" ), search( "age:>30" ) );
        assertEquals( Set.of( "u1", "u3" ), search( "group:sales" ) );
        // The filter and the word must both hold. "j" starts a word of all three users, so the age
        // filter alone decides the result: u1 and u3.
        assertEquals( Set.of( "u1", "u3" ), search( "older:30 j" ) );
    }

    private List<String> conditions( String phrase ) {
        List<String> list = new ArrayList<>();
        // Each top-level expression is cast to SearchCondition, which holds for the phrases tested
        // here.
        for( SearchExpression expression : new TextSearchCommandBuilder( engine, phrase ).build().getSearchExpression() ) {
            SearchCondition condition = (SearchCondition)expression;
            // the right operand of a join is the result of the search in the other engine
            list.add( condition.getLeftOperand() + " " + condition.getOperator() + " " + condition.getRightOperand() );
        }
        // Sorting makes the assertions independent of the order in which the builder emits
        // conditions.
        list.sort( null );
        return list;
    }

    @Test
    public void tagsQuotesAndOperatorsOfAPhrase() {
        // a tag without value: all objects with the tag; a word before a colon that is no tag: plain words
        assertEquals( List.of( "name StartsWith " ), conditions( "name:" ) );
        // "subtitle" is not a tag, so the text before and after the colon become two free-text
        // StartsWith conditions with a null tag.
        assertEquals( List.of( "null StartsWith subtitle", "null StartsWith x" ), conditions( "subtitle:x" ) );
        // only the first word belongs to the tag; quotes keep the words and compare them whole
        assertEquals( List.of( "city StartsWith berlin", "null StartsWith jo" ), conditions( "home-town:berlin jo" ) );
        assertEquals( List.of( "null Equals new", "null Equals york" ), conditions( "\"new york\"" ) );
        // an unmatched quote is skipped, a quote within a word is part of it; repeated words count once
        assertEquals( List.of( "null StartsWith weiß" ), conditions( "'weiß weiß" ) );
        assertEquals( List.of( "null StartsWith don", "null StartsWith t" ), conditions( "don't" ) );
        // Two conditions on the same tag stay separate: GE 30 and LT 40 together form the range.
        assertEquals( List.of( "age GE 30", "age LT 40" ), conditions( "age:>=30 age:<40" ) );
        // a filter that does not know the value searches the matcher name and the value as words
        assertEquals( List.of( "null StartsWith older", "null StartsWith soon" ), conditions( "older:soon" ) );
        // The quoted group name is looked up in the group engine and becomes an IN condition on
        // its id, g2.
        assertEquals( List.of( "group IN [g2]" ), conditions( "group:\"support\"" ) );
    }

    @Test
    public void equalRangeConditionsHaveOneHashCode() {
        // The value of BETWEEN is an Object[] of the two bounds. Two distinct arrays with equal
        // elements must give equal conditions and equal hash codes, so both compare the array
        // contents.
        SearchCondition range = new SearchCondition( "age", SearchCondition.SearchTermOperator.BETWEEN, new Object[] { 30, 40 } );
        SearchCondition same = new SearchCondition( "age", SearchCondition.SearchTermOperator.BETWEEN, new Object[] { 30, 40 } );
        assertEquals( range, same );
        assertEquals( range.hashCode(), same.hashCode() );
    }
}
