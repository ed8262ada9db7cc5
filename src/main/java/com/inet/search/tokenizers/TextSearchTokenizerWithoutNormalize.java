package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link TextSearchTokenizer} that does not add the normalized spellings of the tokens. It is used for the tokens
 * of a search phrase.
 */
@InternalApi
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer
{
    /**
     * The shared instance.
     */
    @Nonnull
    public static final TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    /**
     * Create a new instance.
     */
    protected TextSearchTokenizerWithoutNormalize()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<String> normalize( Set<String> result )
    {
        // the tokens keep their spelling; only the empty tokens of the boosting step are dropped
        result.remove( "" );
        // The same set instance is returned, unlike the parent, which builds a new one. Tokens are
        // not trimmed and get no extra spellings.
        return result;
    }
}
