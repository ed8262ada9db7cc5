/*
 * Builds a Lucene Document for a paperwork item. When header bytes are given, IOService turns them
 * into a PaperworkHeaderDTO and PaperworkHeaderHandler adds its fields. Non-blank text is then
 * added as "content". A HeaderHandlerException is rethrown as DocumentHandlerException.
 */
package com.inet.search.handler;

import com.inet.base.service.IOService;
import com.inet.search.metadata.PaperworkHeaderDTO;
import com.inet.search.metadata.PaperworkHeaderHandler;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class PaperworkIndexHandler implements DocumentHandler {

	public PaperworkIndexHandler(){
		super();
	}

	public Document getDocument(byte[] metadata,
			String content) throws DocumentHandlerException {
		PaperworkHeaderDTO header = null;
		try{
			Document doc = new Document();
			
			if (metadata != null && metadata.length > 0 ){
				//get header(metadata) Object, fill header field index into document
				header = (PaperworkHeaderDTO)IOService.getObject(metadata, PaperworkHeaderDTO.class);
				// use filled header object to build Document 
				PaperworkHeaderHandler.buildHeader(header, doc);
			}
			
			
			// fill content field index into document
			if (content != null && content.trim().length() > 0){
				// Not stored, so the body is searchable but cannot be read back from a hit.
				Field field = new Field("content", content, Field.Store.NO, Field.Index.TOKENIZED);
				doc.add(field);
			}
			return doc;
		} catch (HeaderHandlerException e) {
			throw new DocumentHandlerException("Invalidate of parsing data.", e);
		}
	}

	/**
	 * Missing or empty metadata yields null rather than an error; any failure while reading the
	 * header is wrapped in DocumentHandlerException.
	 */
	public String getLanguage(byte[] metaData) throws DocumentHandlerException{
		if (metaData == null || metaData.length == 0){
			return null;
		}

		try {
			PaperworkHeaderDTO header = (PaperworkHeaderDTO)IOService.getObject(metaData, PaperworkHeaderDTO.class);
			return header.getLanguage();
		} catch (Exception e) {
			throw new DocumentHandlerException(e);
		}
	}
}
