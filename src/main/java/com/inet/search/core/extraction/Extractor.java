/*
 * Contract for turning a document into indexable text and header metadata, read from a file, a
 * stream or a byte array. IndexerEngine creates implementations by class name through a
 * no-argument constructor; an implementation may reject sources it does not support, as
 * EMLExtractor does.
 */
package com.inet.search.core.extraction;

import java.io.File;
import java.io.InputStream;

public interface Extractor {
    public String         extractText(File file)       throws ExtractionException;
    
    public String         extractText(InputStream istream)      throws ExtractionException;
    
    public String         extractText(byte[] data)     throws ExtractionException;
    
    public HeaderMetaData extractHeader(File file)     throws ExtractionException;
    
    public HeaderMetaData extractHeader(InputStream istream)    throws ExtractionException;
    
    public HeaderMetaData extractHeader(byte[] data)   throws ExtractionException;
}
