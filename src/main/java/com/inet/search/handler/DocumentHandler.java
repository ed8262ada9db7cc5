/*
 * Turns serialized header bytes plus text into a Lucene Document, and reads their language.
 */
package com.inet.search.handler;

import org.apache.lucene.document.Document;

public interface DocumentHandler {
	
	public Document getDocument(byte[] metadata,String content) throws DocumentHandlerException;
	
	public String getLanguage(byte[] metadata) throws DocumentHandlerException;
}
