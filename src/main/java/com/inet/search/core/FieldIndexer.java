/*
 * Declares one string constant per field key, so code that builds or reads indexed documents can
 * share one spelling per field instead of repeating literals. Implementing the interface brings
 * the constants into scope unqualified.
 */
package com.inet.search.core;

public interface FieldIndexer {
    
    /**
     * The value is "uuid", so any lookup written with a literal must use that spelling rather than
     * the constant's name.
     */
    public final static String INDEXER_ID      = "uuid";  
    
    public final static String HEADER_ID  =  "headerid"; 
    
    public final static String INDEXER_SUBJECT  =  "subject"; 
    
    public final static String INDEXER_AUTHOR  =  "author"; 
    
    public final static String INDEXER_CREATED  =  "created"; 
    
    public final static String INDEXER_COMPANY =   "company";
    
    public final static String INDEXER_CATEGORY =   "category";
    
    public final static String INDEXER_CODE  =  "code"; 
    
    public final static String INDEXER_BOOK  =  "book"; 
    
    public final static String INDEXER_SERIALNUMBER  =  "serial"; 
    
    public final static String INDEXER_STYLE  =  "style"; 
    
    public final static String INDEXER_TYPE  =  "type";
    
    public final static String INDEXER_FIRM01  =  "firm1";
    
    public final static String INDEXER_FIRM02  =  "firm2"; 
    
    public final static String INDEXER_KEYWORD =   "keyword";
    
    public final static String INDEXER_DESCRIPTION =   "description";
    
    public final static String INDEXER_CONTENT =   "content"; 
}
