/*
 * Maps a language code to one of two supported locales, with English as the fallback for every
 * other code.
 */
package com.inet.search.core;

import java.util.Locale;

public class LocaleService {
    public final static Locale VIETNAMESE_LOCALE = new Locale("vi");

    public final static Locale ENGLISH_LOCALE    = Locale.ENGLISH;
    
    public final static Locale DEFAULT_LOCALE    = ENGLISH_LOCALE;
    
    /**
     * @param lang language code
     * @return the matching locale, or the default locale
     */
    public static Locale getLocale(String lang) {
        // Matching is exact and case-sensitive, so "EN" or "vi-VN" fall to the default, English;
        // lang must not be null.
        if (lang.equals("en")) {
            return ENGLISH_LOCALE;
        } else if (lang.equals("vi")) {
            return VIETNAMESE_LOCALE;
        } else {
            return DEFAULT_LOCALE;
        }
    }
    
    public static Locale getDefaultLocale() {
        return DEFAULT_LOCALE;
    }
}
