package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.SearchTagProvider;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates the display name of a search result entry from its values.
 */
@InternalApi
public interface DisplayNameCustomizer
{
    /**
     * Create the display name of an entry and list the tags it is made of.
     *
     * @param searchTagProvider the provider of the tags
     * @param cacheEntry the values of the entry by tag name
     * @return the display name with its tags
     */
    @Nonnull
    DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider,
                                                                                  Map<String, Object> cacheEntry );
}
