/*
 * Builds a Lucene query string from a paperwork header and optional free text. A uuid overrides
 * everything else. Each filled header field becomes a field clause through buildTerm. For eight of
 * the fields, an empty value instead adds a free-text alternative for that field, and these
 * alternatives are grouped with the content clause. The serial, code and created clauses never get
 * such an alternative. The result is meant for a parser whose default operator is OR, so a "+"
 * prefix is what makes a clause required.
 */
package com.inet.search.core.query;

import com.inet.search.exception.SearchEngineException;
import com.inet.search.handler.HeaderHandler;
import com.inet.search.metadata.PaperworkHeaderDTO;

/**
 * Builds the Lucene query string for paperwork searches.
 */
public class PaperworkParser extends QueryParser<PaperworkHeaderDTO> {
    
    
    /**
     * @see com.inet.search.core.query.QueryParser#parseQuery(java.lang.Object, java.lang.String)
     */
    @Override
    public String parseQuery(final PaperworkHeaderDTO headerDTO, final String queryString) throws SearchEngineException {
        // Each clause is appended with a leading space, so the string starts with a space whenever
        // any clause is added.
        StringBuffer sb = new StringBuffer();
        // Despite its name, this flag is true once at least one clause has been appended.
        boolean isFirst = false;
        
        // A uuid returns at once as a bare "uuid:" clause; it skips buildTerm, ignores all other
        // fields and the free text, and gets no "+".
        if (!isStrNull(headerDTO.getUuid())) {
            sb.append("uuid").append(SPLIT_CHAR).append(headerDTO.getUuid().trim());
            return sb.toString();
        }
        
        String diffQueryParse = "";
        // search subject on paperwork subject field
        if (!isStrNull(headerDTO.getSubject())) {
            String queryTerm = buildTerm("subject", headerDTO.getSubject().trim());
            // The first clause gets no "+" here because the leading resultQuery prefix supplies
            // it; later clauses get their own, so all filled fields must match together. The
            // startsWith test avoids doubling a "+" that buildTerm already produced from an
            // operator in the text.
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            // Free text, when given, is also searched in each of these fields that is empty.
            diffQueryParse += buildTerm("subject", queryString.trim()) + ' ';
        }
        
        // search paperwork number on serial number field
        if (!isStrNull(headerDTO.getSerial())) {
            // Unlike subject, book and the other fallback fields, an empty serial adds no
            // free-text alternative, so free text is never searched in serial; code and created
            // behave the same way.
            String queryTerm = buildTerm("serial", headerDTO.getSerial().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        }
        
        // search volume name
        if (!isStrNull(headerDTO.getBook())) {
            String queryTerm = buildTerm("book", headerDTO.getBook().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("book", queryString.trim()) + ' ';
        }
        
        // search paperwork category
        if (!isStrNull(headerDTO.getCategory())) {
            String queryTerm = buildTerm("category", headerDTO.getCategory().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("category", queryString.trim()) + ' ';
        }
        
        // search paperwork author name
        if (!isStrNull(headerDTO.getAuthor())) {
            String queryTerm = buildTerm("author", headerDTO.getAuthor().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("author", queryString.trim()) + ' ';
        }
        
        // search paperwork style
        if (!isStrNull(headerDTO.getStyle())) {
            String queryTerm = buildTerm("style", headerDTO.getStyle().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("style", queryString.trim()) + ' ';
        }
        
        if (!isStrNull(headerDTO.getType())) {
            String queryTerm = buildTerm("type", headerDTO.getType().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("type", queryString.trim()) + ' ';
        }
        
        // search paperwork code number
        if (!isStrNull(headerDTO.getCode())) {
            String queryTerm = buildTerm("code", headerDTO.getCode().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        }
        
        // search paperwork first firm field
        if (!isStrNull(headerDTO.getFirm1())) {
            String queryTerm = buildTerm("firm1", headerDTO.getFirm1().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("firm1", queryString.trim()) + ' ';
        }
        
        // search paperwork second firm field
        if (!isStrNull(headerDTO.getFirm2())) {
            String queryTerm = buildTerm("firm2", headerDTO.getFirm2().trim());
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        } else if (!isStrNull(queryString)) {
            diffQueryParse += buildTerm("firm2", queryString.trim()) + ' ';
        }
        if (headerDTO.getCreated() != null) {
            // The date goes through HeaderHandler.dateToString, so it matches only in that string
            // form of the indexed created field.
            String queryTerm =
                    buildTerm("created", HeaderHandler.dateToString(headerDTO.getCreated()));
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
            // The group forms only when some fallback field was empty and free text was given, for
            // example "(content:... subject:... book:... )".
            if (diffQueryParse != null && diffQueryParse.length() > 0) {
                queryTerm = '(' + queryTerm + ' ' + diffQueryParse + ')';
                // This makes the group required even when no header clause exists. For example,
                // with an empty header and free text, isFirst is false, resultQuery begins as "",
                // and the group becomes the sole required clause.
                resultQuery = "+";
            }
            // When header clauses exist, the group also carries its own "+", so the header fields
            // and at least one free-text alternative must all match.
            if (isFirst && !queryTerm.startsWith("+")) {
                queryTerm = '+' + queryTerm;
            }
            isFirst = true;
            sb.append(' ').append(queryTerm);
        }
        // The prefix attaches to the first clause in sb; with neither header fields nor free text,
        // the result is an empty string.
        return resultQuery + sb.toString();
    }
}
