package com.inet.search.core.query;

import com.inet.search.exception.SearchEngineException;
import com.inet.search.handler.HeaderHandler;
import com.inet.search.metadata.EmailHeaderDTO;

/**
 * Builds the Lucene query string for email searches.
 */
public class EmailParser extends QueryParser<EmailHeaderDTO> {


    /**
     * @see com.inet.search.core.query.QueryParser#parseQuery(java.lang.Object, java.lang.String)
     */
    @Override
    public String parseQuery(final EmailHeaderDTO headerDTO, final String queryString) throws SearchEngineException {
        // Builds Lucene syntax in which header fields become required "+" clauses. An empty query
        // string adds a content clause only if some header field was set.
        StringBuffer sb = new StringBuffer();
        boolean isFirst = false;

        // A uuid lookup overrides every other criterion and returns only "uuid:<value>".
        if (!isStrNull(headerDTO.getUuid())) {
            sb.append("uuid").append(SPLIT_CHAR).append(headerDTO.getUuid().trim());
            return sb.toString();
        }

        // Collects the query string as alternative subject or author terms for each header field
        // left empty, so free text also matches those fields.
        String diffQueryParse = "";
        // search subject on mail subject field
        if (!isStrNull(headerDTO.getSubject())) {
            String queryTerm = buildTerm("subject", headerDTO.getSubject().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            // Free text, when given, is also searched in the subject while the subject is empty.
            diffQueryParse += buildTerm("subject", queryString.trim()) + ' ';
        }

        // search sender mail on author field
        if (!isStrNull(headerDTO.getSender())) {
            String queryTerm = buildTerm("author", headerDTO.getSender().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("author", queryString.trim()) + ' ';
        }

        if (headerDTO.getReceived() != null) {
            // The date is passed through buildTerm, so it must use the same dateToString format
            // that was used at indexing.
            String queryTerm = buildTerm("created", HeaderHandler.dateToString(headerDTO.getReceived()));
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        }


        // search content;
        // A leading "+" makes the first clause required: the first header clause, or else the
        // grouped content clause. The later clauses carry their own "+".
        String resultQuery = isFirst ? "+" : "";
        if (!isStrNull(queryString)) {
            String queryTerm = buildTerm("content", queryString.trim());
            // For example, with no subject or sender and query "foo", this gives "+(content:foo
            // subject:foo  author:foo  )".
            if (diffQueryParse != null && diffQueryParse.length() > 0) {
                queryTerm = '(' + queryTerm + ' ' + diffQueryParse + ')';
                resultQuery = "+";
            }
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        }
        return resultQuery + sb.toString();
    }

}
