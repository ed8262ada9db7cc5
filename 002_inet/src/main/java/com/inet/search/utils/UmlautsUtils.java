package com.inet.search.utils;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Helpers for the different spellings of umlauts and accented characters in search tokens.
 */
@InternalApi
public class UmlautsUtils
{
    /**
     * Replace the umlauts with their two letter spelling, for example "ä" with "ae".
     *
     * @param text the text
     * @return the text without umlauts
     */
    @Nonnull
    public static String replaceUmlauts( @Nonnull String text )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Replace the accented characters with their base ASCII letter, for example "é" with "e".
     *
     * @param text the text
     * @return the flattened text
     */
    @Nonnull
    public static String flattenToAscii( @Nonnull String text )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
