/*
 * Wraps a Lucene StandardAnalyzer whose stop words are read from a classpath resource into a
 * static array that all instances share. Both constructors trigger the one-time load. The
 * no-argument constructor uses the loaded list, and the other uses the caller's list. Token
 * streams are handed straight to the wrapped analyzer.
 */
package com.inet.search.analyzer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class VietnameseAnalyzer extends Analyzer {
	static Logger logger = Logger.getLogger(VietnameseAnalyzer.class);
	/**
	 * The analyzer of this instance, built by its constructor.
	 */
	private StandardAnalyzer analyzer;
    private static String[] VIETNAMESE_STOP_WORDS;

    public VietnameseAnalyzer() {
    	initStopWords();
    	analyzer = new StandardAnalyzer(VIETNAMESE_STOP_WORDS);
    }
    
    /**
     * Still loads the shared list, so getStopWords has it ready, even though this analyzer uses
     * only the given words.
     */
    public VietnameseAnalyzer(String[] stopWords) {
    	initStopWords();
    	analyzer = new StandardAnalyzer(stopWords);
    }
    
    /**
     * Holding the class lock plus the null check means the resource is read at most once
     * successfully. On an exception the array stays null, so a later call tries again.
     */
    private static synchronized void initStopWords() {
    	if (VIETNAMESE_STOP_WORDS == null) {
    		InputStream is = null;
        	try {
        		is = VietnameseAnalyzer.class.getResourceAsStream("/META-INF/search/vietnamese.stop");
        		if (is != null) {
        			// Splits on CRLF only; the file is decoded as UTF-8, so it can hold every
        			// Vietnamese letter.
        			VIETNAMESE_STOP_WORDS = IOUtils.toString(is, "UTF-8").split("\r\n");
        		} else {
        			// A missing resource gives an empty list rather than null, so the load is not
        			// retried.
        			VIETNAMESE_STOP_WORDS = new String[0];
        		}
        	} catch (Exception e) {
        		logger.error(e.getMessage(), e);
        	} finally {
        		if (is != null) {
        			try {
						is.close();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
        		}
        	}
    	}
    }
    
    public static final String[] getStopWords() {
    	// This unlocked check only skips the call; initStopWords checks again under its lock.
    	if (VIETNAMESE_STOP_WORDS == null) {
    		initStopWords();
    	}
        return VIETNAMESE_STOP_WORDS;
    }
 
    public TokenStream tokenStream(String fieldName, final Reader reader) {
    	return analyzer.tokenStream(fieldName, reader);
    }
}
