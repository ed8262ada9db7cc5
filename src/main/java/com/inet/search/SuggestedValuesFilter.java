package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.command.TokenMatcher;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes which values {@link com.inet.search.index.IndexSearchEngine#getSuggestedValues(String, SuggestedValuesFilter)}
 * suggests. Subclasses override the getters; this class itself is the default filter.
 *
 * @param <ID> the type of the ids of the search engine
 */
@InternalApi
public class SuggestedValuesFilter<ID>
{
    /**
     * Get the tags whose names and values are suggested.
     *
     * @return the tags, or null for all tags of the engine
     */
    @Nullable
    public Collection<SearchTag> getSearchTags()
    {
        // Null, not an empty collection, stands for all tags; subclasses narrow the tags by
        // overriding this.
        return null;
    }

    /**
     * Get the token matchers whose names and values are suggested.
     *
     * @return the matchers, or null for the matchers of the engine
     */
    @Nullable
    public Collection<TokenMatcher> getTokenMatchers()
    {
        return null;
    }

    /**
     * Get the maximum number of suggested values.
     *
     * @return the maximum, by default 10
     */
    public int getMaxValues()
    {
        // Fixed default of 10; subclasses override it for another limit.
        return 10;
    }

    /**
     * Get the condition for the ids whose values are suggested.
     *
     * @return the condition, by default every id
     */
    @Nonnull
    public Predicate<ID> getCondition()
    {
        // A new lambda per call that accepts every id, null included.
        return id -> true;
    }
}
