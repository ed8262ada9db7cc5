package com.inet.search.core.query;

import com.inet.base.service.DateService;
import com.inet.base.service.IOService;
import com.inet.search.exception.SearchEngineException;
import com.inet.search.metadata.PaperworkHeaderDTO;
import com.inet.search.metadata.ResultPaperworkDTO;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
 * This class contains all the necessary information to building a lucene query for searching
 */
public class QueryPaperwork implements IQuery {
    
    
    /**
     * parser for the paperwork header info
     */
    private PaperworkParser queryParser = null;
    
    public QueryPaperwork() {
        queryParser = new PaperworkParser();
    }
    
    /**
     * This method transform the code into lucene query which use for searching operation by the Lucene lib.<br>
     * This method using the Lucene {@link org.apache.lucene.queryParser.QueryParser} to parse the query string into
     * query object to used by Lucene.
     *
     * @param analyzer The Analyzer for process the query string
     * @param queryString The query string for searching
     * @return The {@code}Query{code} Lucene object for searching
     * @throws SearchEngineException An exception thrown when Searching Engine process
     */
    private Query buildQuery(Analyzer analyzer, PaperworkHeaderDTO headerDTO, String queryString)
            throws SearchEngineException {
        String transformedString = queryParser.parseQuery(headerDTO, queryString);
        
        // "content" is the default field for terms without a field prefix; OR applies only to
        // clauses not marked with "+" or "-".
        org.apache.lucene.queryParser.QueryParser qp = new org.apache.lucene.queryParser.QueryParser("content",
                analyzer);
        qp.setDefaultOperator(org.apache.lucene.queryParser.QueryParser.Operator.OR); // change the default AND operator
        // to OR operator
        try {
            return qp.parse(transformedString);
        } catch (ParseException e) {
            throw new SearchEngineException("PEX: ParserException throw when parser string", e); //$NON-NLS-1$
        }
    }
    
    @Override
    public int search(List result, Searcher searcher, Analyzer analyzer, byte[] headerBytes, String queryString,
            int startpos, int count) throws SearchEngineException {
        // Without header bytes, an empty DTO is used, so only the content and free-text fallbacks
        // apply.
        PaperworkHeaderDTO headerDTO = new PaperworkHeaderDTO();
        if (headerBytes != null) {
            headerDTO = (PaperworkHeaderDTO) IOService.getObject(headerBytes, PaperworkHeaderDTO.class);
        }
        
        // Build query
        Query query = buildQuery(analyzer, headerDTO, queryString);
        
        // Execute the query
        try {
            Hits hits = searcher.search(query);
            int totalHits = hits.length();
            
            // Paging window is [startpos, min(totalHits, startpos+count)). For example, startpos
            // 0, count 10 and 3 hits fill only 3 results.
            int minHit = startpos;
            int maxHit = Math.min(totalHits, startpos + count);
            Document doc;
            for (int i = minHit; i < maxHit; i++) {
                doc = hits.doc(i);
                ResultPaperworkDTO paprDto = new ResultPaperworkDTO();
                paprDto.setScore(hits.score(i));
                
                // Get the store Unique Identifier
                paprDto.setUuid(doc.get("uuid"));
                // Get the header relative id
                paprDto.setHeaderID(doc.get("headerid"));
                // Get the subject field
                paprDto.setSubject(doc.get("subject"));
                
                // Author, code, serial and firm fields are searched but not copied into the
                // result.
                paprDto.setCategory(doc.get("category"));
                paprDto.setCreated(DateService.getDate(doc.get("created")));
                paprDto.setStyle(doc.get("style"));
                paprDto.setType(doc.get("type"));
                paprDto.setBook(doc.get("book"));
                
                result.add(paprDto);
                
            }
            // Returns the total match count rather than the page size.
            return totalHits;
        } catch (IOException e) {
            throw new SearchEngineException("ERROR:", e); //$NON-NLS-1$
        }
    }
    
}
