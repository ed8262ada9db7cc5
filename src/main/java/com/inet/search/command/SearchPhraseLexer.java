/*
 * Splits a trimmed search phrase into tokens: each nextToken call resumes at position, returns a
 * kind code and leaves the text for token(); once the phrase is used up it keeps returning END.
 */
package com.inet.search.command;

import javax.annotation.Nonnull;

class SearchPhraseLexer
{
    static final int END = 0;

    /** All character until the next name:value pair (excluded the colon)*/
    static final int FIELDNAME = 1;

    /**All character until the next name:value pair or the end*/
    static final int TOKENS = 2;

    /**A token that was quoted and therefore is not continued. */
    static final int QUOTE = 3;

    private final String phrase;

    /**
     * Index of the next unread character; it never moves back.
     */
    private int position;

    private @Nonnull String tokenText;

    SearchPhraseLexer( @Nonnull String phrase )
    {
        this.phrase = phrase.trim();
        this.tokenText = "";
    }

    int nextToken()
    {
        int max = phrase.length();
        for( int i = this.position; i < max; i++ )
        {
            char c = phrase.charAt( i );
            switch( c )
            {
                case '"':
                case '\'':
                    tokenText = phrase.substring( this.position, i ).trim();
                    if( tokenText.length() > 0 )
                    {
                        // A quote right after a character, as in don't, stays inside the word;
                        // after a space it ends the text before it, and the next call starts at
                        // that quote.
                        if( phrase.charAt( i - 1 ) != ' ' )
                        {
                            continue;
                        }
                        this.position = i;
                        return TOKENS;
                    }
                    else
                    {
                        // For "b c" this returns QUOTE with b c and resumes after the closing
                        // quote; an unclosed quote is skipped below.
                        int next = phrase.indexOf( c, i + 1 );
                        if( next > 0 )
                        {
                            tokenText = phrase.substring( i + 1, next );
                            this.position = next + 1;
                            return QUOTE;
                        }
                    }
                    this.position++; // we skip a pending quote
                    break;
                case ':':
                    // The text since position, e.g. foo author for foo author:x, so the builder
                    // splits the tag name from its end; an empty name is dropped and scanning goes
                    // on.
                    tokenText = phrase.substring( this.position, i ).trim();
                    this.position = i + 1;
                    if( tokenText.length() > 0 )
                    {
                        return FIELDNAME;
                    }
            }
        }
        // The untrimmed rest is returned as TOKENS.
        if( this.position < max )
        {
            tokenText = phrase.substring( this.position );
            this.position = max;
            return TOKENS;
        }
        tokenText = "";
        return END;
    }

    @Nonnull
    String token()
    {
        return tokenText;
    }
}
