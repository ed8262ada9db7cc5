package com.inet.search.core.query;

import com.inet.base.service.DateService;
import com.inet.base.service.IOService;
import com.inet.search.exception.SearchEngineException;
import com.inet.search.metadata.EmailHeaderDTO;
import com.inet.search.metadata.EmailResultDTO;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
 * This class provide the main search method, the developers can overwrite this class if he want to implement him own
 * search method.
 *
 */
public class QueryEmail implements IQuery {

    
    /**
     * parser for the email header info
     */
    private EmailParser queryParser = null;
    
    
    /**
     * initial constructor
     */
    public QueryEmail() {
        queryParser = new EmailParser();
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
    private Query buildQuery(Analyzer analyzer, EmailHeaderDTO headerDTO, String queryString)
            throws SearchEngineException {
        // The parser output may begin with "+" or "-" clauses; those stay required or prohibited,
        // and only unmarked clauses fall under the OR default below.
        String transformedString = queryParser.parseQuery(headerDTO, queryString);

        // "content" is the default field, so a bare word in the transformed string searches
        // document content.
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
    
    /**
     * @see com.inet.search.core.query.IQuery#search(java.util.List, org.apache.lucene.search.Searcher,
     *      org.apache.lucene.analysis.Analyzer, byte[], java.lang.String, int, int)
     */
    @Override
    public int search(List result, Searcher searcher, Analyzer analyzer, byte[] headerBytes, String queryString,
            int startpos, int count) throws SearchEngineException {
        // Without header bytes, an empty DTO is used, so only the content and free-text fallbacks
        // apply.
        EmailHeaderDTO headerDTO = new EmailHeaderDTO();
        if (headerBytes != null) {
            headerDTO = (EmailHeaderDTO) IOService.getObject(headerBytes, EmailHeaderDTO.class);
        }
        
        // Build query
        Query query = buildQuery(analyzer, headerDTO, queryString);
        
        // Execute the query
        try {
            Hits hits = searcher.search(query);
            int totalHits = hits.length();
            
            // Paging window is [startpos, min(totalHits, startpos+count)). For example, startpos
            // 10, count 20 and 25 hits give hits 10 through 24.
            int minHit = startpos;
            // A startpos at or beyond totalHits leaves the window empty; startpos + count can
            // overflow int for very large counts.
            int maxHit = Math.min(totalHits, startpos + count);
            Document doc;
            for (int i = minHit; i < maxHit; i++) {
                doc = hits.doc(i);
                EmailResultDTO emailDto = new EmailResultDTO();
                emailDto.setScore(hits.score(i));
                
                // Get the store Unique Identifier
                emailDto.setUuid(doc.get("uuid"));
                // Get the mail header relative id
                emailDto.setHeaderID(doc.get("headerid"));
                // Get the subject of mail field
                emailDto.setSubject(doc.get("subject"));
                // Get the sender mail
                emailDto.setSender(doc.get("author"));
                // The "created" field is read back with DateService, so its stored format must be
                // one DateService.getDate can parse.
                emailDto.setReceived(DateService.getDate(doc.get("created")));
                
                result.add(emailDto);
                
            }
            // Returns the total match count, not the number added to result, so callers can page
            // further.
            return totalHits;
        } catch (IOException e) {
            throw new SearchEngineException("ERROR:", e); //$NON-NLS-1$
        }
    }
    
}
