/*
 * Reads the tokens of an analyzer through Lucene's TokenStream.next(Token) API. The tests check
 * that WebOSIndexer picks an English, Vietnamese or plain stop-word analyzer by locale, and that
 * each analyzer lower-cases the text and drops the stop words of its language. A second test
 * checks that stop words given to a later analyzer do not change one built earlier.
 */
package com.inet.search.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.search.analyzer.EnglishAnalyzer;
import com.inet.search.analyzer.VietnameseAnalyzer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.junit.jupiter.api.Test;

/**
 * Choosing an analyzer by locale with its stop words.
 */
public class WebOSIndexerTest {

    private static List<String> tokens(Analyzer analyzer, String text) throws Exception {
        List<String> result = new ArrayList<>();
        TokenStream stream = analyzer.tokenStream("content", new StringReader(text));
        // next(Token) may fill and return the token it is given, so the last one is passed back
        // each round. A null return ends the stream.
        for (Token token = stream.next(new Token()); token != null; token = stream.next(token)) {
            result.add(token.term());
        }
        return result;
    }

    @Test
    public void analyzerByLanguageDropsItsStopWords() throws Exception {
        WebOSIndexer indexer = new WebOSIndexer();
        // "The", "and" and "the" are dropped, and "Hat" comes out lower-cased.
        assertEquals(List.of("cat", "hat"), tokens(indexer.getAnalyzer(Locale.UK), "The cat and the Hat"));
        assertEquals(List.of("nh\u00e0", "m\u1edbi"), tokens(indexer.getAnalyzer(LocaleService.getLocale("vi")), "Nh\u00e0 v\u00e0 m\u1edbi"));
        // German has no analyzer of its own here and gets a plain StopAnalyzer.
        assertEquals(StopAnalyzer.class, indexer.getAnalyzer(Locale.GERMAN).getClass());
        assertEquals(LocaleService.ENGLISH_LOCALE, LocaleService.getLocale("EN"));
    }

    @Test
    public void anotherInstanceKeepsTheStopWordsOfTheFirst() throws Exception {
        // Both analyzers are built before the two others that get different stop word lists. The
        // first ones must still drop only their own stop words, so "cat" and "nhà" survive.
        Analyzer english = new EnglishAnalyzer();
        Analyzer vietnamese = new VietnameseAnalyzer();
        new EnglishAnalyzer(new String[] { "cat" });
        new VietnameseAnalyzer(new String[] { "nh\u00e0" });
        assertEquals(List.of("cat", "hat"), tokens(english, "The cat and the Hat"));
        assertEquals(List.of("nh\u00e0", "m\u1edbi"), tokens(vietnamese, "Nh\u00e0 v\u00e0 m\u1edbi"));
    }
}
