package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * One entry of a {@link SearchResult}. The entries are sorted by their ranking.
 *
 * @param <ID> the type of the id of the entry
 */
@InternalApi
public interface SearchResultEntry<ID> extends Comparable<SearchResultEntry<ID>>
{
    /**
     * Get the id of the found entry.
     *
     * @return the id
     */
    ID getId();

    /**
     * Get the names of the tags in which the search matched.
     *
     * @return the matched tag names
     */
    Set<String> getMatchedFields();

    /**
     * Get the first line to display for this entry.
     *
     * @return the first result line
     */
    String getFirstResultLine();

    /**
     * Get the second line to display for this entry.
     *
     * @return the second result line
     */
    String getSecondResultLine();

    /**
     * Set the values of the entry from the {@link SearchDataCache}.
     *
     * @param cacheEntry the values by tag name
     */
    void setCacheEntry( Map<String, Object> cacheEntry );

    /**
     * Set the display name of the entry. It is used for the first result line and for sorting.
     *
     * @param value the display name
     */
    void setDisplayName( @Nullable Comparable<?> value );

    /**
     * Set the tag whose value is shown in the second result line.
     *
     * @param fieldKeyForSecondResultLine the tag name or null
     */
    void setFieldKeyForSecondResultLine( @Nullable String fieldKeyForSecondResultLine );

    /**
     * Set the tags that are part of the display name.
     *
     * @param fieldsIncludeInDisplayName the tag names
     */
    void setFieldsInculdeInDisplayName( List<String> fieldsIncludeInDisplayName );

    /**
     * Set the factory that creates the result lines.
     *
     * @param resultLineFactory the factory
     */
    void setResultLinesFactory( ResultLineFactory resultLineFactory );
}
