package com.inet.persistence;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for persistent index storage.
 *
 * @param <ID> the type of the id used for identification of the indexed elements.
 */
public interface SearchIndexPersistence<ID> {

    /**
     * Attach the {@link IndexSearchEngine} that uses this persistent storage.
     *
     * @param engine {@link IndexSearchEngine}
     */
    void setEngine( IndexSearchEngine<ID> engine );

    /**
     * Create a {@link TagIndex} for the specified tag.
     *
     * @param tag for which the {@link TagIndex} should be created
     * @return {@link TagIndex}
     * @throws IOException if the index can't be persisted
     */
    TagIndex<ID> createTag( SearchTag tag ) throws IOException;

    /**
     * Check if a reindex is needed.
     *
     * @return true if the persistent data is invalid and needs to be recreated.
     */
    boolean needReindex();

    /**
     * Mark the persistent storage for the need to reindex.
     *
     * @throws IOException if marker cannot be saved
     */
    void markForReindex() throws IOException;

    /**
     * Load the persistent attributes.
     *
     * @return attributes
     */
    Map<String, String> loadIndexAttributes();

    /**
     * Save the map of index attributes.
     *
     * @param attributes {@link Map} of attributes to be stored
     * @throws IOException if attributes cannot be saved
     */
    void saveIndexAttributes( @Nonnull Map<String, String> attributes ) throws IOException;

    /**
     * Get name of this index storage.
     *
     * @return name
     */
    String getName();

    /**
     * Called when the indexer thinks there was extra amount of data indexed so the persistent storage should probably check if it's time to commit.
     */
    void saveOutstanding();

    /**
     * Create a copy of this persistence.
     *
     * @return a copied persistence
     * @throws IOException if the copy fails
     */
    @Nullable
    SearchIndexPersistence<ID> copy() throws IOException;

    /**
     * Replace the contents of the current persistence with content from another persistence.
     *
     * @param newIndex the persistence to take the content from
     * @param tagIndices the tag indices
     * @throws IOException if the replacement fails
     */
    void replaceWith( SearchIndexPersistence<ID> newIndex, Map<SearchTag, TagIndex<ID>> tagIndices ) throws IOException;

    /**
     * All data that is stored in this persistency should be destroyed/removed.
     */
    void delete();

}
