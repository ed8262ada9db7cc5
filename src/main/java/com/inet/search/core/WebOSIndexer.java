/*
 * Hands out one analyzer per locale language. On the first request a map from language code to
 * VietnameseAnalyzer or EnglishAnalyzer is built, and any other language gets the shared
 * StopAnalyzer.
 */
package com.inet.search.core;

import com.inet.search.analyzer.EnglishAnalyzer;
import com.inet.search.analyzer.VietnameseAnalyzer;

import java.util.HashMap;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;

public class WebOSIndexer {
	private HashMap<String, Analyzer> analyzers;
	
	Analyzer defaultAnalyzer = new StopAnalyzer();
	
	public Analyzer getAnalyzer(Locale locale) {
		if (analyzers==null) {
			initStopWords();
		}
		// Only the language part of the locale is the key, so a locale such as vi_VN still selects
		// the Vietnamese analyzer.
		Analyzer analyzer = analyzers.get(locale.getLanguage());
		if (analyzer==null) {
			return defaultAnalyzer;
		}
		return analyzer;
	}
		
	private void initStopWords(){
		analyzers = new HashMap<String, Analyzer>();
		
		analyzers.put(LocaleService.VIETNAMESE_LOCALE.getLanguage(), new VietnameseAnalyzer());
		
		analyzers.put(LocaleService.ENGLISH_LOCALE.getLanguage(), new EnglishAnalyzer());
	}
}
