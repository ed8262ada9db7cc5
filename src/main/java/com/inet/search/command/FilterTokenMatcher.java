package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Matcher that turns the value of a search phrase token into a filter for the search results.
 */
@InternalApi
public interface FilterTokenMatcher extends TokenMatcher
{
    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    default TokenMatcher.Type getType()
    {
        // Implementations need only createSearchFilter; this default reports the type Filter for
        // all of them.
        return TokenMatcher.Type.Filter;
    }

    /**
     * Create a filter for the given value.
     *
     * @param value the value of the token
     * @return the filter for the ids, or null if the value is not recognised and is searched as text
     */
    @Nullable
    Predicate<?> createSearchFilter( @Nonnull String value );
}
