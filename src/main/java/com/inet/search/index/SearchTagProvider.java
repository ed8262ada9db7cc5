package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the {@link SearchTag}s of a search engine.
 */
@InternalApi
public interface SearchTagProvider
{
    /**
     * Get the tag with the given name.
     *
     * @param tag the tag name
     * @return the tag or null if there is no such tag
     */
    @Nullable
    SearchTag getTag( String tag );

    /**
     * Get all tags.
     *
     * @return the tags
     */
    @Nonnull
    Set<SearchTag> getTags();
}
