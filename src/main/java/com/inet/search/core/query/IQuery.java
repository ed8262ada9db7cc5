package com.inet.search.core.query;

import com.inet.search.exception.SearchEngineException;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Searcher;

/**
 * This interface provides contains only one method that transform the query parameter into Lucene query to start with
 * searching operation.<br>
 * <p>
 * User want to change the search algorithm should implement the method using their preference algorithm.
 * </p>
 */

public interface IQuery {
    
    /**
     * This method transform query the Lucene query and perform the searching operation.<br>
     * The result would be stored in the paramater result.
     *
     * @param result The list that receives the search results
     * @param searcher The lucene searcher that will perform the search operation
     * @param analyzer An {code}Analyzer{code} instance require for analyze query for lucene type
     * @param headerBytes Header byte of document
     * @param queryString The Query string as input parameter
     * @param startpos The start position of the result window
     * @param count The maximum number of returning entries
     * @return Number of hits
     * @throws SearchEngineException An {@link SearchEngineException} will throws exception occurs during searching
     *             operation
     */
    @SuppressWarnings("unchecked")
    public int search(List result, Searcher searcher, Analyzer analyzer, byte[] headerBytes, String queryString,
            int startpos, int count) throws SearchEngineException;
    
}
