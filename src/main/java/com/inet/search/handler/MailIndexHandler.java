/*
 * Builds a Lucene Document for a mail item. When header bytes are given, IOService turns them into
 * an EmailHeaderDTO and EmailHeaderHandler adds the header fields. Non-blank body text then goes
 * into a "content" field. With no metadata and blank content, an empty Document is returned.
 * getLanguage reads the same header object only for its language.
 */
package com.inet.search.handler;

import com.inet.base.service.IOService;
import com.inet.search.metadata.EmailHeaderDTO;
import com.inet.search.metadata.EmailHeaderHandler;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class MailIndexHandler implements DocumentHandler {

	public MailIndexHandler() {
		super();
	}

	public Document getDocument(byte[] metadata,
			String content) throws DocumentHandlerException {
		EmailHeaderDTO header = null;
		try{
			Document doc = new Document();
			
			if (metadata != null && metadata.length > 0 ){
				//get header(metadata) Object, fill header field index into document
				
				header = (EmailHeaderDTO)IOService.getObject(metadata, EmailHeaderDTO.class);
				// use filled header object to build Document
				EmailHeaderHandler.buildHeader(header, doc);				
			}
			
			
			// fill content field index into document
			if (content != null && content.trim().length() > 0){
				// Indexed and tokenized but not stored, so hits can match on the body without
				// returning it.
				Field field = new Field("content", content, Field.Store.NO, Field.Index.TOKENIZED);
				doc.add(field);
			}

			return doc;
		} catch (HeaderHandlerException e) {
			// Keeps the header failure as the cause, so callers see only DocumentHandlerException.
			throw new DocumentHandlerException("Invalidate of parsing data.", e);
		}
	}

	public String getLanguage(byte[] metaData)
			throws DocumentHandlerException {
		if (metaData == null || metaData.length == 0){
			return null;
		}

		try {
			EmailHeaderDTO header = (EmailHeaderDTO)IOService.getObject(metaData, EmailHeaderDTO.class);
			return header.getLanguage();
		} catch (Exception e) {
			throw new DocumentHandlerException(e);
		}
	}
}
