/*
 * Checks how SearchResultEntryAdjuster fills the two result lines of each hit that an
 * IndexSearchEngine finds in two records of a MapDataCache. The test method registers three text
 * tags, loads the data and defines a ResultLineFactory. Its first line is the display name, and
 * its second line is the chosen field shortened to 30 characters around its matched words. The
 * helper lines runs one phrase: it builds the command, creates an adjuster for that command's
 * search expression, lets it process every hit with its cache entry and joins both lines with " |
 * ".
 */
package com.inet.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.MapDataCache;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.utils.ShortenLineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The display name and the second line of the entries of a search result.
 */
public class SearchResultEntryAdjusterTest {

    static {
        // The static block runs when the class is initialized, before any test method, so the
        // cache is set up before any data is put into it.
        MapDataCache.persistenceInTempFolder();
    }

    @Test
    public void entriesGetTheirNameAndASecondLineAroundTheMatch() throws Exception {
        IndexSearchEngine<String> engine = new IndexSearchEngine<>( null, null, false, String.class );
        // The three tags differ in their third argument: 10, 3 and 1. "city" and "notes" are the
        // fields the second line can be taken from.
        engine.addTag( new SearchTag( "name", TextSearchTokenizer.DEFAULT, 10, "Name", true ) );
        engine.addTag( new SearchTag( "city", TextSearchTokenizer.DEFAULT, 3, "City", true ) );
        engine.addTag( new SearchTag( "notes", TextSearchTokenizer.DEFAULT, 1, "Notes", true ) );
        MapDataCache<String> data = new MapDataCache<>();
        data.put( "u1", "name", "Jürgen Weiß", "city", "Köln", "notes", "Der Bericht über die Jahresabschlüsse wurde in Köln erstellt und an alle Abteilungsleiter verschickt." );
        // Anna Bauer's notes are empty, so for a match on her name only, the city is the one value
        // left that is not part of the name.
        data.put( "u2", "name", "Anna Bauer", "city", "Berlin", "notes", "" );
        engine.setData( data );
        // the second line shows the chosen value, shortened around the last matched word
        ResultLineFactory lines = new ResultLineFactory() {
            @Override
            public String createFirstResultLine( Map<String, List<String>> matchedFields, String displayName, List<String> displayFields ) {
                return displayName;
            }

            @Override
            public String createSecondResultLine( Map<String, List<String>> matchedFields, Map<String, Object> cacheEntry, String fieldKey,
                                                  IndexSearchEngine<?> searchEngine ) {
                // A field that was not matched gets a single empty word, so shortenResultLine
                // still receives a non-empty list.
                List<String> matched = matchedFields.getOrDefault( fieldKey, List.of( "" ) );
                String value = searchEngine.getTag( fieldKey ).getDisplayValue( cacheEntry.get( fieldKey ) );
                return fieldKey + ": " + ShortenLineUtils.shortenResultLine( value, matched, 30 ).getLine();
            }
        };

        // "erstellt" occurs only in the notes of u1, so the line is cut around it, and the
        // ellipses mark text dropped at both ends.
        assertEquals( List.of( "Jürgen Weiß | notes: …in Köln erstellt und an alle…" ), lines( engine, data, lines, "erstellt" ) );
        // a condition of the phrase on a field names the field of the second line
        assertEquals( List.of( "Jürgen Weiß | city: Köln" ), lines( engine, data, lines, "city:köln" ) );
        // without a matched field, the first text field with a value that is not part of the name
        assertEquals( List.of( "Anna Bauer | city: Berlin" ), lines( engine, data, lines, "anna" ) );
    }

    private static List<String> lines( IndexSearchEngine<String> engine, MapDataCache<String> data, ResultLineFactory lines, String phrase ) {
        SearchCommand command = new TextSearchCommandBuilder( engine, phrase ).build();
        // The display name is taken straight from the "name" value, and its included list holds
        // "name", the field the third case expects to be passed over.
        SearchResultEntryAdjuster<String> adjuster = new SearchResultEntryAdjuster<>( lines, ( tags, entry ) -> new DisplayNameWithListOfIncludedFields( (String)entry.get( "name" ), List.of( "name" ) ),
                                                                                 engine, command.getSearchExpression() );
        List<String> result = new ArrayList<>();
        for( SearchResultEntry<String> entry : engine.search( command ).getEntries() ) {
            // processEntry sets both lines on the entry itself, so they can be read right after
            // the call.
            adjuster.processEntry( entry, data.getCacheEntry( entry.getId() ) );
            result.add( entry.getFirstResultLine() + " | " + entry.getSecondResultLine() );
        }
        return result;
    }
}
