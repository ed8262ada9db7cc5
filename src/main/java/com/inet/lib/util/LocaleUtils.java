package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Helpers for locales.
 */
@InternalApi
public class LocaleUtils {

    /**
     * Create a locale from its string form, e.g. "de" or "en_US".
     *
     * @param locale the string form
     * @return the locale
     */
    @Nonnull
    public static Locale valueOf( @Nonnull String locale ) {
        // "en_US", also "en-US" as sent by browsers
        String[] parts = locale.trim().split( "[_-]", 3 );
        // The limit of 3 keeps further separators in the variant, e.g. "de_DE_POSIX_x" gives
        // variant "POSIX_x". An empty string gives the language "".
        switch( parts.length ) {
            case 1:
                return new Locale( parts[0] );
            case 2:
                return new Locale( parts[0], parts[1] );
            default:
                return new Locale( parts[0], parts[1], parts[2] );
        }
    }
}
