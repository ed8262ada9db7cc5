package com.inet.search.core.query;

import com.inet.search.exception.SearchEngineException;

/**
 * Base class for turning a header DTO plus free query text into a Lucene query string.
 */
public abstract class QueryParser<T> {
    
    
    /**
     * Separator between field name and term text
     */
    protected static final char SPLIT_CHAR = ':';
    
    
    /**
     * This method parser query object to the lucene supported query string by the information from query object
     *
     * @param query Input parameter encapsulate the information that user want to lucene search engine find out
     * @param source Additional search condition that also support the search result not in support by query object
     * @return Query string can be understand by the Lucene
     * @throws SearchEngineException An {@link SearchEngineException} presenter the information that something can throws
     *             exception during the search processing
     */
    public abstract String parseQuery(T query, String source) throws SearchEngineException;
    
    /**
     * This method transform key-value string as a query term
     *
     * @param field field name need assign query
     * @param text value field need match
     * @return String Query Term as String typely
     */
    protected String buildTerm(String field, String text) {
        // Each token that is not an operator becomes "field:token". For example, field "subject"
        // and text "a b" give "subject:a subject:b ".
        TermParser p = new TermParser(text);
        StringBuffer sb = new StringBuffer(10);
        String termtext;
        while (null != (termtext = p.nextToken())) {
            if (p.isOperator(termtext)) {
                // "EXOR" is mapped to the Lucene prohibit prefix "-".
                if (termtext.equals("EXOR")) { //$NON-NLS-1$
                    termtext = "-"; //$NON-NLS-1$
                }
                sb.append(termtext);
                // "+" and "-" get no trailing space, so they attach as prefixes to the next term,
                // as in "+subject:a".
                if (!("+".equals(termtext)) && !("-".equals(termtext))) { //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append(' ');
                }
            } else {
                sb.append(field).append(SPLIT_CHAR).append(termtext).append(' ');
            }
        }
        return sb.toString();
    }

    protected boolean isStrNull(String str) {
        // Whitespace-only strings count as empty, the same as null.
        return str == null || str.trim().length() == 0;
    }
}
