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
        throw new UnsupportedOperationException( "pending" );
    }
}
