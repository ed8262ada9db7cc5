package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.IndexSearchEngine;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Creates the two display lines of a {@link SearchResultEntry}.
 */
@InternalApi
public interface ResultLineFactory
{
    /**
     * Create the first result line.
     *
     * @param matchedFields the matched tokens for each tag name
     * @param displayName the display name of the entry or null
     * @param displayFields the tags that are part of the display name
     * @return the first result line
     */
    String createFirstResultLine( Map<String, List<String>> matchedFields, @Nullable String displayName, List<String> displayFields );

    /**
     * Create the second result line.
     *
     * @param matchedFields the matched tokens for each tag name
     * @param cacheEntry the values of the entry by tag name
     * @param fieldKey the tag whose value is shown, or null
     * @param engine the search engine of the entry, or null
     * @return the second result line
     */
    String createSecondResultLine( Map<String, List<String>> matchedFields, Map<String, Object> cacheEntry, @Nullable String fieldKey,
                                   @Nullable IndexSearchEngine<?> engine );
}
