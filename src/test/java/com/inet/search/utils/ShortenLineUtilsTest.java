package com.inet.search.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Shortened result lines and the spellings of umlauts.
 */
public class ShortenLineUtilsTest {

    private static final String LINE = "Der Bericht über die Jahresabschlüsse wurde von Jürgen Weiß in Köln erstellt und an alle Abteilungsleiter verschickt.";

    /**
     * The line holds ü, ö and ß, so positions in the written spelling and in the two letter
     * spelling differ.
     */
    @Test
    public void aLongLineIsShortenedAroundTheMatch() {
        // the match is looked up in the two letter spelling; the range counts an umlaut as two letters
        ShortenedLineHolder shortened = ShortenLineUtils.shortenResultLine( LINE, List.of( "juergen", "weiss" ), 40 );
        // The match is not at the start, so the cut line begins with an ellipsis as well as ending
        // with one.
        assertEquals( "…von Jürgen Weiß in Köln erstellt und…", shortened.getLine() );
        // 46 is where "von" starts once ü reads ue: "Der ", "Bericht ", "ueber ", "die ",
        // "Jahresabschluesse ", "wurde " are 4+8+6+4+18+6 letters.
        assertEquals( 46, shortened.getRange().getLeft() );
        // 85 is 46 plus the 39 letters of "von Juergen Weiss in Koeln erstellt und", so the right
        // end is exclusive.
        assertEquals( 85, shortened.getRange().getRight() );

        // A match in the first word gets no leading ellipsis.
        ShortenedLineHolder start = ShortenLineUtils.shortenResultLine( LINE, List.of( "der" ), 20 );
        assertEquals( "Der Bericht über…", start.getLine() );
        // A line within the limit comes back as it is and has no range.
        ShortenedLineHolder unchanged = ShortenLineUtils.shortenResultLine( "Ein kurzer Satz", List.of( "satz" ), 40 );
        assertEquals( "Ein kurzer Satz", unchanged.getLine() );
        assertNull( unchanged.getRange() );
        // With 25 letters the cut falls inside "Jahresabschlüsse": false drops back to the end of
        // the word before, true runs on to the end of that word.
        assertEquals( "Der Bericht über die…", ShortenLineUtils.shortenIfNecessary( LINE, false, 25 ) );
        assertEquals( "Der Bericht über die Jahresabschlüsse…", ShortenLineUtils.shortenIfNecessary( LINE, true, 25 ) );
    }

    @Test
    public void umlautsHaveThreeSpellings() {
        // ß becomes "ss" and a capital umlaut becomes a capital and a small letter, "Ae".
        assertEquals( "Juergen Weiss, AeOeUe aeoeue", UmlautsUtils.replaceUmlauts( "Jürgen Weiß, ÄÖÜ äöü" ) );
        // accents are dropped letter by letter, so the length stays
        assertEquals( "Jose Angstrom ca Weiß", UmlautsUtils.flattenToAscii( "José Ångström çà Weiß" ) );
        // Indexing yields each part and the whole word, each as written, without accents and in
        // the two letter spelling.
        assertEquals( Set.of( "Müller", "Muller", "Mueller", "Lüdenscheidt", "Ludenscheidt", "Luedenscheidt", "Müller-Lüdenscheidt",
                              "Muller-Ludenscheidt", "Mueller-Luedenscheidt" ),
                      TextSearchTokenizer.DEFAULT.tokens( "Müller-Lüdenscheidt", SearchTokenizer.INDEXING ) );
        // the words of a search phrase keep their spelling; a word of delimiters only has no boosting token
        assertEquals( Set.of( "Müller", "Lüdenscheidt", "Müller-Lüdenscheidt" ),
                      TextSearchTokenizerWithoutNormalize.DEFAULT.tokens( "Müller-Lüdenscheidt", SearchTokenizer.INDEXING ) );
        assertEquals( Set.of(), TextSearchTokenizerWithoutNormalize.DEFAULT.tokens( "--", SearchTokenizer.BOOSTING ) );
    }
}
