package com.inet.search.core;

import com.inet.search.core.query.IQuery;
import com.inet.search.handler.DocumentHandler;

/**
 * Holds the document handler and the query of a configured application under its name.
 */
public class ApplicationContainer {
    private String name;
    /**
     * Although the field is named indexer, it holds the DocumentHandler; getIndexer and setIndexer
     * read and write it.
     */
    private DocumentHandler indexer;
    /**
     * There is no constructor argument, so the name, handler and query stay null until their
     * setters are called.
     */
    private IQuery query;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the document handler that builds the index documents
     */
    public DocumentHandler getIndexer() {
        return indexer;
    }

    /**
     * @param indexer the document handler to set
     */
    public void setIndexer(DocumentHandler indexer) {
        this.indexer = indexer;
    }

    /**
     * @return the query that searches the application's index
     */
    public IQuery getQuery() {
        return query;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(IQuery query) {
        this.query = query;
    }
}
