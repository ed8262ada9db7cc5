package com.inet.search.utils;

import com.inet.annotations.InternalApi;

import java.text.Normalizer;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Helpers for the different spellings of umlauts and accented characters in search tokens.
 */
@InternalApi
public class UmlautsUtils
{
    /**
     * Matches one or more characters from the Unicode combining diacritical marks block, which is
     * the part that NFD splits off an accented letter.
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile( "\\p{InCombiningDiacriticalMarks}+" );

    /**
     * Replace the umlauts with their two letter spelling, for example "ä" with "ae".
     *
     * @param text the text
     * @return the text without umlauts
     */
    @Nonnull
    public static String replaceUmlauts( @Nonnull String text )
    {
        // the same letters that ShortenLineUtils.replaceWithPlaceMakers marks, each becomes two letters
        StringBuilder builder = null;
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            String replacement;
            switch( c )
            {
                case '\u00e4':
                    replacement = "ae";
                    break;
                case '\u00f6':
                    replacement = "oe";
                    break;
                case '\u00fc':
                    replacement = "ue";
                    break;
                case '\u00df':
                    replacement = "ss";
                    break;
                case '\u00c4':
                    replacement = "Ae";
                    break;
                case '\u00d6':
                    replacement = "Oe";
                    break;
                case '\u00dc':
                    replacement = "Ue";
                    break;
                default:
                    // Before the first umlaut the plain characters are not copied here; they come
                    // in with the prefix once the builder is created.
                    if( builder != null )
                    {
                        builder.append( c );
                    }
                    continue;
            }
            if( builder == null )
            {
                // The builder is only created at the first umlaut, together with the unchanged
                // prefix, so text without umlauts comes back as the same instance. Each umlaut
                // adds one character, so "Müller" (6) becomes "Mueller" (7); the extra 8 only
                // presizes.
                builder = new StringBuilder( text.length() + 8 ).append( text, 0, i );
            }
            builder.append( replacement );
        }
        return builder == null ? text : builder.toString();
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
        // Each accented letter is split into its base letter and the accents, and only the base letter is kept, so
        // the text keeps its length; letters without such a base letter stay as they are.
        StringBuilder builder = null;
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // Characters below 0xC0, including all ASCII, are kept without normalizing.
            if( c >= 0xC0 )
            {
                String decomposed = Normalizer.normalize( String.valueOf( c ), Normalizer.Form.NFD );
                // Only a decomposition into one ASCII letter followed by nothing but combining
                // marks is used. For example, "é" gives "e" plus a mark and becomes "e"; "ß" and
                // lone surrogates do not split and stay.
                if( decomposed.length() > 1 && decomposed.charAt( 0 ) < 0x80
                    && COMBINING_MARKS.matcher( decomposed.substring( 1 ) ).matches() )
                {
                    if( builder == null )
                    {
                        builder = new StringBuilder( text );
                    }
                    // setCharAt keeps the length, so positions in the result match positions in
                    // the input.
                    builder.setCharAt( i, decomposed.charAt( 0 ) );
                }
            }
        }
        return builder == null ? text : builder.toString();
    }
}
